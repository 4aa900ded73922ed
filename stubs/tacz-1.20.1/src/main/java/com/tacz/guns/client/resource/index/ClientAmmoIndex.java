// Stand-in for the gun mod's ClientAmmoIndex (a loaded ammo: bullet model, texture, tracer colour), written from the mod's callers.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAmmoModel;

import net.minecraft.resources.ResourceLocation;

public class ClientAmmoIndex {
    private final BedrockAmmoModel ammoEntityModel;
    private final ResourceLocation ammoEntityTexture;
    private final float[] tracerColor;

    public ClientAmmoIndex(BedrockAmmoModel ammoEntityModel, ResourceLocation ammoEntityTexture, float[] tracerColor) {
        this.ammoEntityModel = ammoEntityModel;
        this.ammoEntityTexture = ammoEntityTexture;
        this.tracerColor = tracerColor;
    }

    public BedrockAmmoModel getAmmoEntityModel() {
        return ammoEntityModel;
    }

    public ResourceLocation getAmmoEntityTextureLocation() {
        return ammoEntityTexture;
    }

    /** Null when the ammo has no tracer colour of its own. */
    public float[] getTracerColor() {
        return tracerColor;
    }
}

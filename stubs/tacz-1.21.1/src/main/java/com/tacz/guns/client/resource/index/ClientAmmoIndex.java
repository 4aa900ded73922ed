// Stand-in for the gun mod's (1.21.1 build) ClientAmmoIndex: the client side of an ammo type: its entity model and tracer colour.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAmmoModel;

import net.minecraft.resources.ResourceLocation;

public class ClientAmmoIndex {
    private final BedrockAmmoModel ammoEntityModel;
    private final ResourceLocation ammoEntityTextureLocation;
    private final float[] tracerColor;

    /** Any argument may be null: no entity model, or no tracer colour of its own. */
    public ClientAmmoIndex(BedrockAmmoModel ammoEntityModel, ResourceLocation ammoEntityTextureLocation,
                           float[] tracerColor) {
        this.ammoEntityModel = ammoEntityModel;
        this.ammoEntityTextureLocation = ammoEntityTextureLocation;
        this.tracerColor = tracerColor;
    }

    public BedrockAmmoModel getAmmoEntityModel() {
        return ammoEntityModel;
    }

    public ResourceLocation getAmmoEntityTextureLocation() {
        return ammoEntityTextureLocation;
    }

    public float[] getTracerColor() {
        return tracerColor;
    }
}

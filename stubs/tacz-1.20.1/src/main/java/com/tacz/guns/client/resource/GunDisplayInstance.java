// Stand-in for the gun mod's GunDisplayInstance (how a gun looks: model, texture, animations, tracer colour), written from the mod's callers.
package com.tacz.guns.client.resource;

import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.resources.ResourceLocation;

public class GunDisplayInstance {
    private final BedrockGunModel gunModel;
    private final ResourceLocation modelTexture;
    private final LuaAnimationStateMachine<GunAnimationStateContext> animationStateMachine;
    private final float[] tracerColor;

    public GunDisplayInstance(BedrockGunModel gunModel, ResourceLocation modelTexture,
                              LuaAnimationStateMachine<GunAnimationStateContext> animationStateMachine, float[] tracerColor) {
        this.gunModel = gunModel;
        this.modelTexture = modelTexture;
        this.animationStateMachine = animationStateMachine;
        this.tracerColor = tracerColor;
    }

    public BedrockGunModel getGunModel() {
        return gunModel;
    }

    public ResourceLocation getModelTexture() {
        return modelTexture;
    }

    public LuaAnimationStateMachine<GunAnimationStateContext> getAnimationStateMachine() {
        return animationStateMachine;
    }

    public float[] getTracerColor() {
        return tracerColor;
    }
}

// Stand-in for the gun mod's (1.21.1 build) GunDisplayInstance: how a gun looks on the client: model, texture, animations and
// tracer colour.
package com.tacz.guns.client.resource;

import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.resources.ResourceLocation;

public class GunDisplayInstance {
    private final BedrockGunModel gunModel;
    private final ResourceLocation modelTexture;
    private final float[] tracerColor;
    private final LuaAnimationStateMachine<GunAnimationStateContext> animationStateMachine;

    public GunDisplayInstance(BedrockGunModel gunModel, ResourceLocation modelTexture, float[] tracerColor,
                              LuaAnimationStateMachine<GunAnimationStateContext> animationStateMachine) {
        this.gunModel = gunModel;
        this.modelTexture = modelTexture;
        this.tracerColor = tracerColor;
        this.animationStateMachine = animationStateMachine;
    }

    public BedrockGunModel getGunModel() {
        return gunModel;
    }

    public ResourceLocation getModelTexture() {
        return modelTexture;
    }

    public float[] getTracerColor() {
        return tracerColor;
    }

    /** May be null for a gun without animations. */
    public LuaAnimationStateMachine<GunAnimationStateContext> getAnimationStateMachine() {
        return animationStateMachine;
    }
}

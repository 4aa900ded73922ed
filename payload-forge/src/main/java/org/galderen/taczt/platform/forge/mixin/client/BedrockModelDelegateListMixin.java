/*
 * Profiling hooks on the gun mod's BedrockModel render. The start time is taken just before
 * renderDelegates is called and handed to GunRenderProfiler.endModelDelegates when render returns,
 * so the timed span runs from that call to the method's return.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.model.bedrock.BedrockModel;

import org.galderen.taczt.platform.forge.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times the model's delegate list: the functional parts' renderers that run after the bones.
 */
@Mixin(value = BedrockModel.class, remap = false)
public abstract class BedrockModelDelegateListMixin {
    @Unique
    private static final String TACZT$RENDER = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;IIFFFF)V";
    /**
     * Kept per model instance; holds the start time between the two hooks of one render call.
     */
    @Unique
    private long taczt$delegatesStart;

    @Inject(method = TACZT$RENDER, at = @At(value = "INVOKE", target = "Lcom/tacz/guns/client/model/bedrock/BedrockModel;renderDelegates(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V"), require = 1)
    private void taczt$beginDelegates(CallbackInfo ci) {
        taczt$delegatesStart = GunRenderProfiler.begin();
    }

    /**
     * A RETURN hook fires at every return in render, not only at the one reached after
     * renderDelegates.
     */
    @Inject(method = TACZT$RENDER, at = @At("RETURN"), require = 1)
    private void taczt$endDelegates(CallbackInfo ci) {
        GunRenderProfiler.endModelDelegates(taczt$delegatesStart);
    }
}

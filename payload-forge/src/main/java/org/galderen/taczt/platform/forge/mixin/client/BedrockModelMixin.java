/*
 * Splits one BedrockModel render into two timed spans for GunRenderProfiler. Geometry runs from
 * the method head to just before the endBatch call, and flush covers the endBatch call itself.
 * Both start times are kept in fields on the model instance between hooks.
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
 * Profiling only: times a model's geometry (its bones) and the flush of its render type's batch.
 */
@Mixin(value = BedrockModel.class, remap = false)
public abstract class BedrockModelMixin {
    @Unique
    private static final String TACZT$RENDER = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;IIFFFF)V";
    /**
     * endBatch belongs to Minecraft, so the injection points that target it set remap = true,
     * while the class itself uses remap = false.
     */
    @Unique
    private static final String TACZT$END_BATCH = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch(Lnet/minecraft/client/renderer/RenderType;)V";
    @Unique
    private long taczt$geometryStart;
    @Unique
    private long taczt$flushStart;

    @Inject(method = TACZT$RENDER, at = @At("HEAD"), require = 1)
    private void taczt$beginGeometry(CallbackInfo ci) {
        taczt$geometryStart = GunRenderProfiler.begin();
    }

    /**
     * The geometry span ends and the flush span begins at the same point, so no time between them
     * goes unmeasured.
     */
    @Inject(method = TACZT$RENDER, at = @At(value = "INVOKE", target = TACZT$END_BATCH, remap = true), require = 1)
    private void taczt$beginFlush(CallbackInfo ci) {
        GunRenderProfiler.endModelGeometry(taczt$geometryStart);
        taczt$flushStart = GunRenderProfiler.begin();
    }

    @Inject(method = TACZT$RENDER, at = @At(value = "INVOKE", target = TACZT$END_BATCH, shift = At.Shift.AFTER, remap = true), require = 1)
    private void taczt$endFlush(CallbackInfo ci) {
        GunRenderProfiler.endModelFlush(taczt$flushStart);
    }
}

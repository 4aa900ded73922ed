/*
 * Wraps each renderTempPart call so scope parts can be captured by GpuGunRenderer and timed by
 * RenderPassProfiler. The HEAD hook pushes a capture flag, plus a profiler query when profiling is
 * on, onto per-instance stacks. The popPose hook flushes when the top flag is set, and the RETURN
 * hook pops both again, so nested calls stay paired last in, first out. Every hook does nothing
 * off the render thread.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockAttachmentModel.class, remap = false)
public abstract class ScopeGeometryMixin {
    /**
     * Caches one single-element list per part, keyed by identity, so beginScope gets the same list
     * instance every time that part is seen.
     */
    @Unique private final IdentityHashMap<BedrockPart, List<BedrockPart>> taczt$scopeRoots = new IdentityHashMap<>();
    @Unique private final ArrayDeque<Boolean> taczt$scopeCaptures = new ArrayDeque<>();
    @Unique private final ArrayDeque<Integer> taczt$profileQueries = new ArrayDeque<>();

    @Inject(method = "renderTempPart", at = @At("HEAD"))
    private void taczt$beginScopePart(PoseStack pose, ItemDisplayContext displayContext, RenderType modelRenderType,
                                      int packedLight, int packedOverlay, List<BedrockPart> parts, CallbackInfo ci) {
        // Returning here pushes nothing, matching the render-thread checks in the other two hooks,
        // which then pop nothing either.
        if (!RenderSystem.isOnRenderThread()) return;
        if (RenderPassProfiler.ENABLED) taczt$profileQueries.push(RenderPassProfiler.begin("model/scope"));
        boolean capture = GpuGunRenderer.scopeGeometryEnabled();
        taczt$scopeCaptures.push(capture);
        if (!capture) return;
        // The last entry of parts is taken as the scope part, so parts must not be empty when
        // capture is on.
        BedrockPart part = parts.get(parts.size() - 1);
        GpuGunRenderer.beginScope(part, taczt$scopeRoots.computeIfAbsent(part, List::of),
                displayContext, modelRenderType);
    }

    /**
     * Runs before each popPose call inside renderTempPart; peek yields null on an empty stack,
     * which Boolean.TRUE.equals treats as no capture.
     */
    @Inject(method = "renderTempPart", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", remap = true))
    private void taczt$drawScopePart(CallbackInfo ci) {
        if (RenderSystem.isOnRenderThread() && Boolean.TRUE.equals(taczt$scopeCaptures.peek()))
            GpuGunRenderer.finishAfterFlush(false);
    }

    @Inject(method = "renderTempPart", at = @At("RETURN"))
    private void taczt$endScopePart(CallbackInfo ci) {
        // Each pop pairs with the push made by the HEAD hook of the same call; pop throws if that
        // hook pushed nothing.
        if (RenderSystem.isOnRenderThread() && taczt$scopeCaptures.pop()) GpuGunRenderer.end();
        if (RenderSystem.isOnRenderThread() && RenderPassProfiler.ENABLED)
            RenderPassProfiler.end(taczt$profileQueries.pop());
    }
}

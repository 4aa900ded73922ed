/*
 * Hooks the render of a temporary attachment part. At its start the hook optionally opens a
 * profiler query and decides whether scope geometry is captured; just before the pose is popped it
 * flushes a capture; on return it ends the capture and closes the query. Decisions are kept on
 * per-model stacks, so each return undoes the matching start even for nested calls. Every hook
 * exits early off the render thread, so such calls neither push nor pop.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockAttachmentModel.class, remap = false)
public abstract class ScopeGeometryMixin {

    /**
     * Caches a one-element list per part, keyed by identity, so beginScope gets the same list
     * instance for a part on every call.
     */
    @Unique private final IdentityHashMap<BedrockPart, List<BedrockPart>> taczt$scopeRoots = new IdentityHashMap<>();
    /**
     * One entry per active call, recording whether that call started a capture.
     */
    @Unique private final ArrayDeque<Boolean> taczt$scopeCaptures = new ArrayDeque<>();
    /**
     * Query handles from RenderPassProfiler.begin, popped by the matching return.
     */
    @Unique private final ArrayDeque<Integer> taczt$profileQueries = new ArrayDeque<>();

    @Inject(method = "renderTempPart", at = @At("HEAD"))
    private void taczt$beginScopePart(PoseStack poseStack, ItemDisplayContext type, RenderType vanillaRenderType,
            int light, int overlay, java.util.List<BedrockPart> partPath, CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) return;
        if (RenderPassProfiler.ENABLED) {
            taczt$profileQueries.push(RenderPassProfiler.begin("model/scope"));
        }
        boolean capture = GpuGunRenderer.scopeGeometryEnabled();
        taczt$scopeCaptures.push(capture);
        if (!capture) return;

        // The last entry of partPath is the part being drawn; an empty path would throw here.
        BedrockPart part = partPath.get(partPath.size() - 1);
        List<BedrockPart> roots = taczt$scopeRoots.computeIfAbsent(part, List::of);
        GpuGunRenderer.beginScope(part, roots, type, vanillaRenderType);
    }

    /**
     * remap is set to true because popPose is a Minecraft method that needs mapping, while the
     * mixin itself is unmapped.
     */
    @Inject(method = "renderTempPart",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V",
                    remap = true))
    private void taczt$drawScopePart(CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) return;
        // peek rather than pop, since the return hook still needs the flag. Boolean.TRUE.equals
        // also yields false when the deque is empty.
        if (Boolean.TRUE.equals(taczt$scopeCaptures.peek())) {
            GpuGunRenderer.finishAfterFlush(false);
        }
    }

    @Inject(method = "renderTempPart", at = @At("RETURN"))
    private void taczt$endScopePart(CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) return;
        // The capture ends before the profiler query closes, so the end work is counted inside the
        // query.
        if (taczt$scopeCaptures.pop()) {
            GpuGunRenderer.end();
        }
        if (RenderPassProfiler.ENABLED) {
            RenderPassProfiler.end(taczt$profileQueries.pop());
        }
    }
}

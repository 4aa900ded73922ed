/*
 * On the render thread only, adds GPU scope capture and optional profiling to each renderTempPart
 * call. HEAD opens a model/scope query when profiling is enabled, records whether capture is on
 * and, if it is, begins a scope for the path's last part. Before the pose pop the capture is
 * finished after a flush. RETURN pops both stacks and ends the scope and the query.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("UnusedMixin")
@Mixin(value = BedrockAttachmentModel.class, remap = false)
public abstract class ScopeGeometryMixin {
    /**
     * Stores one single-element list per part, keyed by identity, so every beginScope call for a
     * part receives the same list object.
     */
    @Unique
    private final IdentityHashMap<BedrockPart, List<BedrockPart>> taczt$scopeRoots = new IdentityHashMap<>();
    /**
     * One entry is pushed at HEAD and popped at RETURN for each render-thread call, so peek reads
     * the choice of the innermost call.
     */
    @Unique
    private final ArrayDeque<Boolean> taczt$scopeCaptures = new ArrayDeque<>();
    @Unique
    private final ArrayDeque<Integer> taczt$profileQueries = new ArrayDeque<>();

    @Inject(method = "renderTempPart", at = @At("HEAD"))
    private void taczt$beginScopePart(
            class_4587 pose,
            class_811 context,
            class_1921 type,
            int light,
            int overlay,
            List<BedrockPart> path,
            CallbackInfo ci
    ) {
        // Nothing is pushed off the render thread, and the later hooks also skip their pops there,
        // so the stacks stay balanced.
        if (!RenderSystem.isOnRenderThread()) return;
        if (RenderPassProfiler.ENABLED) {
            this.taczt$profileQueries.push(RenderPassProfiler.begin("model/scope"));
        }
        boolean capture = GpuGunRenderer.scopeGeometryEnabled();
        this.taczt$scopeCaptures.push(capture);
        if (!capture) return;
        // The part drawn is the last element of path; an empty path would throw here.
        BedrockPart part = path.get(path.size() - 1);
        GpuGunRenderer.beginScope(part, this.taczt$scopeRoots.computeIfAbsent(part, List::of), context, type);
    }

    @Inject(method = "renderTempPart", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", remap = true))
    private void taczt$drawScopePart(CallbackInfo ci) {
        if (RenderSystem.isOnRenderThread() && Boolean.TRUE.equals(this.taczt$scopeCaptures.peek())) {
            GpuGunRenderer.finishAfterFlush(false);
        }
    }

    @Inject(method = "renderTempPart", at = @At("RETURN"))
    private void taczt$endScopePart(CallbackInfo ci) {
        if (RenderSystem.isOnRenderThread() && this.taczt$scopeCaptures.pop()) {
            GpuGunRenderer.end();
        }
        if (RenderSystem.isOnRenderThread() && RenderPassProfiler.ENABLED) {
            // This pops the query pushed at HEAD, which requires ENABLED to read the same at HEAD
            // and at RETURN.
            RenderPassProfiler.end(this.taczt$profileQueries.pop());
        }
    }

}

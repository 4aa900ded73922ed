/*
 * Tracks nested render reloads with a depth counter and a flag that callers read through
 * isReloading. The outermost begin sets the flag and clears cached render state; the end that
 * brings depth back to 0 clears state again and drops the flag, directly on the render thread or
 * through a queued render call that rechecks depth first. Cache clearing runs on the render
 * thread, queued when called from elsewhere.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;

public final class RenderReloadLifecycle {
    private static final AtomicBoolean RELOADING = new AtomicBoolean();
    private static final AtomicInteger DEPTH = new AtomicInteger();

    private RenderReloadLifecycle() {
    }

    public static void begin() {
        if (DEPTH.getAndIncrement() == 0) {
            RELOADING.set(true);
            clearRenderState();
        }
    }

    public static void end() {
        // An unmatched end would push depth negative, so it is clamped at 0.
        int depth = DEPTH.updateAndGet(d -> Math.max(d - 1, 0));
        if (depth <= 0) {
            clearRenderState();
            if (RenderSystem.isOnRenderThread()) {
                RELOADING.set(false);
            } else {
                RenderSystem.recordRenderCall(() -> {
                    // A begin may arrive before the queued call runs; in that case the flag stays
                    // set.
                    if (DEPTH.get() == 0) {
                        RELOADING.set(false);
                    }
                });
            }
        }
    }

    public static boolean isReloading() {
        return RELOADING.get();
    }

    public static void clearRenderState() {
        // This runs immediately on the calling thread; only the cache clears below are deferred to
        // the render thread.
        GpuGunRenderer.invalidate();
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(RenderReloadLifecycle::clearOnRenderThread);
            return;
        }
        clearOnRenderThread();
    }

    private static void clearOnRenderThread() {
        BulletModelCache.clear();
        BulletRenderLookupCache.clear();
        BulletRenderTypeCache.clear();
        AcceleratedMeshLookupCache.clear();
        AcceleratedRenderDecision.clear();
        AcceleratedRenderDecision.invalidate();
        BedrockCubeCompiler.clear();
        BedrockPoseStackPool.clear();
        BedrockRotationPool.clear();
        AttachmentPoseStackPool.clear();
        FunctionalMatrixPool.clear();
    }
}

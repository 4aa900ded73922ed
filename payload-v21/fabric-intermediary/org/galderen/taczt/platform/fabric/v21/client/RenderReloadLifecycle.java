/*
 * Tracks nested reload sections with a depth counter. The outermost begin() raises RELOADING and
 * clears render state, and the end() that brings the depth back to zero clears again and lowers
 * the flag. GpuGunRenderer is invalidated on the calling thread, while the cache clears run on the
 * render thread and are queued with recordRenderCall when called from another thread.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;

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
        // Depth stops at 0, so an unmatched end() never makes it negative, though it still clears
        // state.
        int depth = DEPTH.updateAndGet(d -> d > 0 ? d - 1 : 0);
        if (depth <= 0) {
            clearRenderState();
            // The flag is lowered only on the render thread, and DEPTH is checked again there, so
            // a begin() that arrives before the queued task runs keeps the flag raised.
            if (RenderSystem.isOnRenderThread()) {
                if (DEPTH.get() == 0) RELOADING.set(false);
            } else {
                RenderSystem.recordRenderCall(() -> {
                    if (DEPTH.get() == 0) RELOADING.set(false);
                });
            }
        }
    }

    public static boolean isReloading() {
        return RELOADING.get();
    }

    public static void clearRenderState() {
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

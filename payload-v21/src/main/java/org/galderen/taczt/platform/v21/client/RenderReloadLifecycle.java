package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;

/**
 * Tracks resource reloads and clears the cached render state when the
 * outermost reload begins and ends.
 */
public final class RenderReloadLifecycle {
    /**
     * The flag stays true until cleared on the render thread, so it can lag DEPTH reaching zero.
     */
    private static final AtomicBoolean RELOADING = new AtomicBoolean();
    private static final AtomicInteger DEPTH = new AtomicInteger();

    private RenderReloadLifecycle() {
    }

    public static void begin() {
        // Only the outermost begin clears state; nested begins only increase the depth.
        if (DEPTH.getAndIncrement() == 0) {
            RELOADING.set(true);
            clearRenderState();
        }
    }

    // Calls nest; the reloading flag is cleared on the render thread once the outermost reload ends.
    public static void end() {
        int depth = DEPTH.updateAndGet(d -> Math.max(d - 1, 0));
        // An unmatched end would drive the depth negative, so it is clamped at zero.
        if (depth <= 0) {
            clearRenderState();
            if (RenderSystem.isOnRenderThread()) {
                RELOADING.set(false);
            } else {
                RenderSystem.recordRenderCall(() -> {
                    // Rechecked when the task runs, since a new reload may have begun in the
                    // meantime.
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
        // Invalidation runs on the calling thread at once; the cache clears below run only on the
        // render thread.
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

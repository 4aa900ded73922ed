/*
 * Drives the frame-scoped renderer, profilers and benchmark from the client's per-frame tick. A
 * run of start-of-frame calls fires at the head of runTick, and the matching end-of-frame calls
 * fire just before the window's updateDisplay. Renderer, timer and profiler resources are released
 * when the client closes. The start calls run in a fixed order: the renderer's frameBoundary comes
 * before the profiler polls and metric boundary, and beginFrame comes after them.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import net.minecraft.client.Minecraft;

import org.galderen.taczt.platform.v21.client.FixedModelCulling;
import org.galderen.taczt.platform.v21.client.PortSmokeProbe;
import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.v21.client.ShaderRenderSmoke;
import org.galderen.taczt.platform.v21.client.TacztClientBenchmark;
import org.galderen.taczt.platform.v21.client.WholeFrameGpuTimers;
import org.galderen.taczt.platform.v21.client.WholeFrameMetrics;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class GpuMinecraftLifecycleMixin {
    /**
     * Read once from the JVM system property at class load, so setting it later has no effect. The
     * benchmark hooks run only if it was true at startup.
     */
    private static final boolean TACZT$PERF_SMOKE = Boolean.getBoolean("taczt.smoke.perf");

    @Inject(method = "runTick", at = @At("HEAD"))
    private void taczt$start(boolean renderLevel, CallbackInfo callback) {
        GpuGunRenderer.frameBoundary();
        ShaderRenderSmoke.frame();
        RenderPassProfiler.poll();
        WholeFrameMetrics.boundary();
        GpuGunRenderer.beginFrame();
        WholeFrameGpuTimers.begin();
        PortSmokeProbe.frame();
        if (TACZT$PERF_SMOKE) {
            TacztClientBenchmark.beginFrame();
        }
    }

    /**
     * Injects before the display update call inside runTick, so the end-of-frame work belongs to
     * the same tick that began at the head.
     */
    @Inject(method = "runTick", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;updateDisplay()V"))
    private void taczt$finish(boolean renderLevel, CallbackInfo callback) {
        GpuGunRenderer.endFrame();
        // Culling state is cleared once per frame, after the renderer has finished its frame.
        FixedModelCulling.reset();
        WholeFrameGpuTimers.end();
        if (TACZT$PERF_SMOKE) {
            TacztClientBenchmark.endFrame();
        }
    }

    /**
     * Only the renderer, the GPU timers and the pass profiler are closed here; the other
     * start-of-frame hooks get no close call.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void taczt$close(CallbackInfo callback) {
        GpuGunRenderer.close();
        WholeFrameGpuTimers.close();
        RenderPassProfiler.close();
    }
}

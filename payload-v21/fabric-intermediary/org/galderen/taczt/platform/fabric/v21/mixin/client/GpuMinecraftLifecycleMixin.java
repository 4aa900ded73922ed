/*
 * Hooks the client's runTick and close methods to drive per-frame bookkeeping for the GPU gun
 * renderer, frame metrics, timers, culling and smoke probes. At the head of every tick the
 * previous frame's boundary work runs and a new frame begins. Just before Window.updateDisplay is
 * invoked, the frame-level work is finished. On close, the renderer, GPU timers and pass profiler
 * are shut down.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import net.minecraft.class_310;

import org.galderen.taczt.platform.fabric.v21.client.FixedModelCulling;
import org.galderen.taczt.platform.fabric.v21.client.PortSmokeProbe;
import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.fabric.v21.client.ShaderRenderSmoke;
import org.galderen.taczt.platform.fabric.v21.client.TacztClientBenchmark;
import org.galderen.taczt.platform.fabric.v21.client.WholeFrameGpuTimers;
import org.galderen.taczt.platform.fabric.v21.client.WholeFrameMetrics;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class GpuMinecraftLifecycleMixin {
    /**
     * Read once at class load from the taczt.smoke.perf system property, so the benchmark hooks
     * can only be switched on or off by restarting with the property set.
     */
    private static final boolean TACZT$PERF_SMOKE = Boolean.getBoolean("taczt.smoke.perf");

    @Inject(method = "runTick", at = @At("HEAD"))
    private void taczt$start(boolean renderLevel, CallbackInfo callback) {
        // frameBoundary runs before beginFrame in the same hook, so the prior frame is handled
        // before the next one is started; keep this order when adding calls.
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
     * Fires inside runTick immediately before updateDisplay, so the end hooks run after the tick's
     * render work. endFrame comes before the culling reset and the GPU timer end.
     */
    @Inject(method = "runTick", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;updateDisplay()V"))
    private void taczt$finish(boolean renderLevel, CallbackInfo callback) {
        GpuGunRenderer.endFrame();
        FixedModelCulling.reset();
        WholeFrameGpuTimers.end();
        if (TACZT$PERF_SMOKE) {
            TacztClientBenchmark.endFrame();
        }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void taczt$close(CallbackInfo callback) {
        GpuGunRenderer.close();
        WholeFrameGpuTimers.close();
        RenderPassProfiler.close();
    }
}

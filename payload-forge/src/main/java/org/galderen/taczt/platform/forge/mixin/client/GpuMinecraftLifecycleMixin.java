package org.galderen.taczt.platform.forge.mixin.client;

import net.minecraft.client.Minecraft;

import org.galderen.taczt.platform.forge.client.MeshLoaderSmokeProbe;
import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
import org.galderen.taczt.platform.forge.client.ShaderRenderSmoke;
import org.galderen.taczt.platform.forge.client.WholeFrameGpuTimers;
import org.galderen.taczt.platform.forge.client.WholeFrameMetrics;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The per-frame calls no render tick makes (TacztClientBenchmarkEvents.onRenderTick opens and closes the GPU frame,
 * the benchmark frame and the culling scopes).
 */
@Mixin(Minecraft.class)
public abstract class GpuMinecraftLifecycleMixin {
    /**
     * Order matters: the previous frame's boundary work runs before the new frame begins, so
     * per-frame state is rolled over before the render tick opens new state.
     */
    @Inject(method = "m_91383_", at = @At("HEAD"), require = 1)
    private void taczt$start(boolean renderLevel, CallbackInfo callback) {
        GpuGunRenderer.frameBoundary();
        ShaderRenderSmoke.frame();
        MeshLoaderSmokeProbe.check();
        RenderPassProfiler.poll();
        WholeFrameMetrics.boundary();
        WholeFrameGpuTimers.begin();
    }

    /**
     * Injected just before the buffer swap, so the frame timer closes inside the frame it was opened in.
     */
    @Inject(method = "m_91383_", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;m_85435_()V"), require = 1)
    private void taczt$finish(boolean renderLevel, CallbackInfo callback) {
        WholeFrameGpuTimers.end();
    }

    /**
     * Releases GPU-side resources at the start of client shutdown, while the render context still
     * exists.
     */
    @Inject(method = "close", at = @At("HEAD"), require = 1)
    private void taczt$close(CallbackInfo callback) {
        GpuGunRenderer.close();
        WholeFrameGpuTimers.close();
        RenderPassProfiler.close();
    }
}

// Stand-in for Iris (1.21.1)'s own mixin into Minecraft's RenderTarget, written from the mod's IrisDepthSync, which reads
// iris$getDepthBufferVersion() from the main render target: each (re)creation of its buffers is a new depth buffer.
package net.irisshaders.iris.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderTarget.class, remap = false)
public abstract class MixinRenderTarget implements Blaze3dRenderTargetExt {
    @Unique
    private int iris$depthBufferVersion;

    @Inject(method = "createBuffers", at = @At("HEAD"))
    private void iris$newDepthBuffer(CallbackInfo ci) {
        iris$depthBufferVersion++;
    }

    @Override
    public int iris$getDepthBufferVersion() {
        return iris$depthBufferVersion;
    }
}

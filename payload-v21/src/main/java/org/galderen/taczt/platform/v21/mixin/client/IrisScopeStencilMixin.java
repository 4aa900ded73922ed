/*
 * Before Iris builds a shader pipeline, enables a stencil buffer on the main render target, but
 * only on the render thread; on any other thread the hook does nothing. require = 0 lets loading
 * continue if Iris has no createPipeline method.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisScopeStencilMixin {
    @Inject(method = "createPipeline", at = @At("HEAD"), require = 0)
    private static void taczt$prepareScopeStencil(CallbackInfoReturnable<Object> callback) {
        if (RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().getMainRenderTarget().enableStencil();
        }
    }
}

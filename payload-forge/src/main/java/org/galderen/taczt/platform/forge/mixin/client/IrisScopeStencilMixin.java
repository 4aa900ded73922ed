/*
 * Enables stencil on the main render target just before Iris builds a shader pipeline, but only
 * when the call comes from the render thread.
 */
package org.galderen.taczt.platform.forge.mixin.client;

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
    /**
     * require = 0 lets the mixin apply without error when createPipeline is not found, and the
     * hook is then simply absent.
     */
    @Inject(method = "createPipeline", at = @At("HEAD"), require = 0)
    private static void taczt$prepareScopeStencil(final CallbackInfoReturnable<Object> ci) {
        // From any other thread the call leaves the render target unchanged.
        if (RenderSystem.isOnRenderThread()) {
            Minecraft.m_91087_().m_91385_().enableStencil();
        }
    }
}

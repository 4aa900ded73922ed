/*
 * Turns on stencil support for the render target returned by class_310.method_1551().method_1522()
 * at the start of Iris's createPipeline. Because require is 0, a missing createPipeline leaves the
 * hook unapplied without an error.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import cn.sh1rocu.tacz.api.mixin.RenderTargetStencil;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SuppressWarnings("UnusedMixin")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisScopeStencilMixin {
    @Inject(method = "createPipeline", at = @At("HEAD"), require = 0)
    private static void taczt$prepareScopeStencil(CallbackInfoReturnable<Object> ci) {
        // Off the render thread the hook does nothing, and the target keeps its current state.
        if (RenderSystem.isOnRenderThread()) {
            ((RenderTargetStencil) class_310.method_1551().method_1522()).tacz$enableStencil();
        }
    }
}

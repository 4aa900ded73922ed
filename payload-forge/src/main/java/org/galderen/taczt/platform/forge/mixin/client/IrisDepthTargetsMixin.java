/*
 * Calls IrisDepthSync.beforeCopy before Iris copies depth ahead of the hand or translucent pass.
 * It passes the render-targets object and the game's main render target.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import net.minecraft.client.Minecraft;

import org.galderen.taczt.platform.forge.client.gpu.IrisDepthSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTargets", remap = false)
public abstract class IrisDepthTargetsMixin {
    @Inject(method = {"copyPreHandDepth", "copyPreTranslucentDepth"}, at = @At("HEAD"))
    private void taczt$syncDepth(final CallbackInfo ci) {
        // m_91087_ and m_91385_ are the runtime names of Minecraft.getInstance and
        // getMainRenderTarget, written raw because remap is false.
        IrisDepthSync.beforeCopy(this, Minecraft.m_91087_().m_91385_());
    }
}

/*
 * Before Iris's RenderTargets copies the pre-hand or pre-translucent depth, passes that
 * RenderTargets and the game's main render target to IrisDepthSync.beforeCopy, so it runs ahead of
 * each of the two copies.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import net.minecraft.client.Minecraft;

import org.galderen.taczt.platform.v21.client.gpu.IrisDepthSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTargets", remap = false)
public abstract class IrisDepthTargetsMixin {
    @Inject(method = {"copyPreHandDepth", "copyPreTranslucentDepth"}, at = @At("HEAD"))
    private void taczt$syncDepth(CallbackInfo callback) {
        IrisDepthSync.beforeCopy(this, Minecraft.getInstance().getMainRenderTarget());
    }
}

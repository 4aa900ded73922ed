/*
 * Runs at the head of Iris RenderTargets.copyPreHandDepth and copyPreTranslucentDepth and hands
 * IrisDepthSync.beforeCopy the RenderTargets instance plus the value of
 * class_310.method_1551().method_1522(), so this sync step comes before either depth copy. @Pseudo
 * covers the case where the target class is absent.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import net.minecraft.class_310;

import org.galderen.taczt.platform.fabric.v21.client.gpu.IrisDepthSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTargets", remap = false)
public abstract class IrisDepthTargetsMixin {
    @Inject(method = { "copyPreHandDepth", "copyPreTranslucentDepth" }, at = @At("HEAD"))
    private void taczt$syncDepth(CallbackInfo callback) {
        IrisDepthSync.beforeCopy(this, class_310.method_1551().method_1522());
    }
}

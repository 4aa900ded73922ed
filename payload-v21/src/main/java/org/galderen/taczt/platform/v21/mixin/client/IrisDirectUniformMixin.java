/*
 * After each Iris ExtendedShader finishes constructing, passes it to IrisDirectSource.initialize
 * as a vanilla ShaderInstance. Running at RETURN means the shader's own constructor has completed
 * first. The cast throws if the target is not a ShaderInstance.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.v21.client.gpu.IrisDirectSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class IrisDirectUniformMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void taczt$initializeSamplers(CallbackInfo callback) {
        IrisDirectSource.initialize((ShaderInstance) (Object) this);
    }
}

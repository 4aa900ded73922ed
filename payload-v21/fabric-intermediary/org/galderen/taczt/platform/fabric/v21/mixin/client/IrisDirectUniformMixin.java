/*
 * After each Iris ExtendedShader constructor returns, passes the finished instance, cast through
 * Object to class_5944, to IrisDirectSource.initialize. Injecting at RETURN means initialize
 * receives the shader after its constructor body has run; @Pseudo covers the case where Iris is
 * absent.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import net.minecraft.class_5944;

import org.galderen.taczt.platform.fabric.v21.client.gpu.IrisDirectSource;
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
        IrisDirectSource.initialize((class_5944) (Object) this);
    }
}

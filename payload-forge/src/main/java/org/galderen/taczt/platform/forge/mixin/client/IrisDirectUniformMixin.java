/*
 * After each Iris extended shader finishes constructing, passes it as a ShaderInstance to
 * IrisDirectSource.initialize. That setup runs once per shader instance, and only after the
 * original constructor body.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.forge.client.gpu.IrisDirectSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class IrisDirectUniformMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void taczt$initializeSamplers(final CallbackInfo ci) {
        IrisDirectSource.initialize((ShaderInstance) (Object) this);
    }
}

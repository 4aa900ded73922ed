package org.galderen.taczt.weavetest.mixin;

import org.galderen.taczt.weavetest.Greeter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Greeter.class)
abstract class GreeterMixin {
    @Inject(method = "greet", at = @At("HEAD"), cancellable = true)
    private void woven(CallbackInfoReturnable<String> cir) {
        cir.setReturnValue("woven");
    }
}

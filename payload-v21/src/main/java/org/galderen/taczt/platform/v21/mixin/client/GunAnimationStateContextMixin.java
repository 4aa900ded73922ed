/*
 * Guards the gun animation state context against a null gunData field. Each hooked query checks
 * the shadowed field at its head and, when it is null, returns a neutral value and skips the
 * original body. When gunData is present, every method runs unchanged. require = 1 on every
 * injection makes mixin application fail if any target method is not found.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.animation.statemachine.ItemAnimationStateContext;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;
import java.util.function.BiFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GunAnimationStateContext.class, remap = false)
public abstract class GunAnimationStateContextMixin extends ItemAnimationStateContext {
    /**
     * Shadowed so the guards read the same field that the target's own methods use.
     */
    @Shadow
    private GunData gunData;

    @Inject(method = "processGunData", at = @At("HEAD"), cancellable = true, require = 1)
    private <T> void taczt$emptyWhileGunDataIsUnavailable(
            BiFunction<IGun, GunDisplayInstance, T> processorFunc,
            CallbackInfoReturnable<Optional<T>> callback
    ) {
        // Returning an empty Optional means processorFunc is never called while gunData is null.
        if (gunData == null) {
            callback.setReturnValue(Optional.empty());
        }
    }

    @Inject(method = "isOverHeat", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardOverheat(CallbackInfoReturnable<Boolean> callback) {
        if (gunData == null) {
            // With no gun data, the gun is reported as not overheated.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "getHeatProgress", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardHeatProgress(CallbackInfoReturnable<Float> callback) {
        if (gunData == null) {
            // Heat progress reads as zero until gun data is available.
            callback.setReturnValue(0F);
        }
    }

    @Inject(method = "getShootInterval", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardShootInterval(CallbackInfoReturnable<Long> callback) {
        if (gunData == null) {
            // A zero interval is returned in place of the value derived from gun data.
            callback.setReturnValue(0L);
        }
    }

    @Inject(method = "shouldSlide", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardSlide(CallbackInfoReturnable<Boolean> callback) {
        if (gunData == null) {
            // Sliding is reported as off while gunData is null.
            callback.setReturnValue(false);
        }
    }
}

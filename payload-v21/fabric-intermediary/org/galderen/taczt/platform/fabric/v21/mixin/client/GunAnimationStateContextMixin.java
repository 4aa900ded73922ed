/*
 * Guards GunAnimationStateContext methods that read gunData. Every handler runs at the head of its
 * method and checks the shadowed gunData field; when it is still null, the handler cancels the
 * call with a neutral result, and when it is set, the original method runs unchanged. require = 1
 * makes mixin application fail if any target method is not found.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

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
    @Shadow private GunData gunData;

    /**
     * When gunData is null, the processor is never invoked and callers receive Optional.empty(),
     * so code mapping over the result gets nothing.
     */
    @Inject(method = "processGunData", at = @At("HEAD"), cancellable = true, require = 1)
    private <T> void taczt$emptyWhileGunDataIsUnavailable(
            BiFunction<IGun, GunDisplayInstance, T> processor,
            CallbackInfoReturnable<Optional<T>> callback
    ) {
        if (gunData == null) {
            callback.setReturnValue(Optional.empty());
        }
    }

    /**
     * With no gunData the gun is reported as not overheated.
     */
    @Inject(method = "isOverHeat", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardOverheat(CallbackInfoReturnable<Boolean> callback) {
        if (gunData == null) {
            callback.setReturnValue(false);
        }
    }

    /**
     * A null gunData yields zero heat progress.
     */
    @Inject(method = "getHeatProgress", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardHeatProgress(CallbackInfoReturnable<Float> callback) {
        if (gunData == null) {
            callback.setReturnValue(0.0F);
        }
    }

    /**
     * A null gunData yields a shoot interval of 0L.
     */
    @Inject(method = "getShootInterval", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardShootInterval(CallbackInfoReturnable<Long> callback) {
        if (gunData == null) {
            callback.setReturnValue(0L);
        }
    }

    /**
     * A null gunData means no slide.
     */
    @Inject(method = "shouldSlide", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardSlide(CallbackInfoReturnable<Boolean> callback) {
        if (gunData == null) {
            callback.setReturnValue(false);
        }
    }
}

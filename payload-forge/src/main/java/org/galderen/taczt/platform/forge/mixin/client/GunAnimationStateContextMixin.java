/*
 * Guards the gun animation state context while its gunData field is null. Each HEAD hook cancels
 * its target and returns a neutral value: an empty Optional, false or zero. Code querying the
 * context gets these defaults and the targets never read the missing gunData. Once gunData is
 * non-null every hook falls through and the target runs unchanged.
 */
package org.galderen.taczt.platform.forge.mixin.client;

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
     * Shadowed so the hooks can test the target's own field.
     */
    @Shadow
    private GunData gunData;

    /**
     * While gunData is null, function is never invoked and callers receive Optional.empty().
     */
    @Inject(method = "processGunData", at = @At("HEAD"), cancellable = true, require = 1)
    private <T> void taczt$emptyWhileGunDataIsUnavailable(
            BiFunction<IGun, GunDisplayInstance, T> function,
            CallbackInfoReturnable<Optional<T>> cir
    ) {
        if (this.gunData == null) {
            cir.setReturnValue(Optional.empty());
        }
    }

    @Inject(method = "isOverHeat", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardOverheat(CallbackInfoReturnable<Boolean> cir) {
        if (this.gunData == null) {
            // Reports no overheat rather than reading heat state from absent data.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getHeatProgress", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardHeatProgress(CallbackInfoReturnable<Float> cir) {
        if (this.gunData == null) {
            cir.setReturnValue(0.0F);
        }
    }

    /**
     * 0L is returned here instead of any interval drawn from gunData.
     */
    @Inject(method = "getShootInterval", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardShootInterval(CallbackInfoReturnable<Long> cir) {
        if (this.gunData == null) {
            cir.setReturnValue(0L);
        }
    }

    @Inject(method = "shouldSlide", at = @At("HEAD"), cancellable = true, require = 1)
    private void taczt$guardSlide(CallbackInfoReturnable<Boolean> cir) {
        if (this.gunData == null) {
            cir.setReturnValue(false);
        }
    }
}

/*
 * Wraps each call to the animation channel's getResult with enter and leave on the client work
 * profiler, under the ANIMATION_CHANNEL stage. The HEAD hook runs before the original body and the
 * RETURN hook at each normal return.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.api.client.animation.ObjectAnimationChannel;

import org.galderen.taczt.platform.forge.client.ClientWorkProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ObjectAnimationChannel.class, remap = false)
public abstract class AnimationChannelProfileMixin {
    @Inject(method = "getResult", at = @At("HEAD"))
    private void taczt$begin(final CallbackInfoReturnable<float[]> ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.ANIMATION_CHANNEL);
    }

    /**
     * If getResult throws, no RETURN hook runs, so leave is skipped for that call.
     */
    @Inject(method = "getResult", at = @At("RETURN"))
    private void taczt$end(final CallbackInfoReturnable<float[]> ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.ANIMATION_CHANNEL);
    }
}

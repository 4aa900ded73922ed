/*
 * Brackets LuaAnimationState.update and transition with ClientWorkProfiler enter and leave calls,
 * timing them under LUA_UPDATE and LUA_TRANSITION. Each HEAD hook enters a stage, and the matching
 * RETURN hook leaves the same stage. Enters and leaves pair up for every call that returns
 * normally.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.api.client.animation.statemachine.LuaAnimationState;

import org.galderen.taczt.platform.fabric.v21.client.ClientWorkProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LuaAnimationState.class, remap = false)
public abstract class LuaAnimationProfileMixin {
    @Inject(method = "update", at = @At("HEAD"))
    private void taczt$beginUpdate(CallbackInfo ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.LUA_UPDATE);
    }

    @Inject(method = "update", at = @At("RETURN"))
    private void taczt$endUpdate(CallbackInfo ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.LUA_UPDATE);
    }

    /**
     * Because transition returns a value, its hooks take CallbackInfoReturnable instead of
     * CallbackInfo.
     */
    @Inject(method = "transition", at = @At("HEAD"))
    private void taczt$beginTransition(CallbackInfoReturnable<?> ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.LUA_TRANSITION);
    }

    @Inject(method = "transition", at = @At("RETURN"))
    private void taczt$endTransition(CallbackInfoReturnable<?> ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.LUA_TRANSITION);
    }
}

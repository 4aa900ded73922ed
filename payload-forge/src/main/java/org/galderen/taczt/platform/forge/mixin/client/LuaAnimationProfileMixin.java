/*
 * Times Lua animation state work in two separate stages. update is wrapped with enter and leave
 * under LUA_UPDATE, and transition under LUA_TRANSITION. Each pair runs at the method's head and
 * at its normal returns; a thrown exception skips the leave.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.api.client.animation.statemachine.LuaAnimationState;

import org.galderen.taczt.platform.forge.client.ClientWorkProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LuaAnimationState.class, remap = false)
public abstract class LuaAnimationProfileMixin {
    /**
     * update returns nothing, so its hooks take a plain CallbackInfo.
     */
    @Inject(method = "update", at = @At("HEAD"))
    private void taczt$beginUpdate(final CallbackInfo ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.LUA_UPDATE);
    }
    @Inject(method = "update", at = @At("RETURN"))
    private void taczt$endUpdate(final CallbackInfo ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.LUA_UPDATE);
    }
    /**
     * transition returns a value, so its hooks take a CallbackInfoReturnable with a wildcard that
     * matches whatever it returns.
     */
    @Inject(method = "transition", at = @At("HEAD"))
    private void taczt$beginTransition(final CallbackInfoReturnable<?> ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.LUA_TRANSITION);
    }
    @Inject(method = "transition", at = @At("RETURN"))
    private void taczt$endTransition(final CallbackInfoReturnable<?> ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.LUA_TRANSITION);
    }
}

/*
 * Brackets renderScope, renderSight and renderBoth with the SCOPE stage of ClientWorkProfiler, and
 * renderOcularStencil with SCOPE_STENCIL. Each enter at HEAD is matched by a leave at RETURN of
 * the same method, so every call that returns normally gives the profiler one balanced stage.
 * Unlike the geometry hooks, these run with no render-thread check.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.model.BedrockAttachmentModel;

import org.galderen.taczt.platform.forge.client.ClientWorkProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockAttachmentModel.class, remap = false)
public abstract class ScopeRenderProfileMixin {
    @Inject(method = {"renderScope", "renderSight", "renderBoth"}, at = @At("HEAD"))
    private void taczt$beginScope(CallbackInfo ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.SCOPE);
    }

    @Inject(method = {"renderScope", "renderSight", "renderBoth"}, at = @At("RETURN"))
    private void taczt$endScope(CallbackInfo ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.SCOPE);
    }

    @Inject(method = "renderOcularStencil", at = @At("HEAD"))
    private void taczt$beginStencil(CallbackInfo ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.SCOPE_STENCIL);
    }

    @Inject(method = "renderOcularStencil", at = @At("RETURN"))
    private void taczt$endStencil(CallbackInfo ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.SCOPE_STENCIL);
    }
}

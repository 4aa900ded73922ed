/*
 * Wraps ClientIndexManager.reload with RenderReloadLifecycle.begin at its head and end at each
 * normal return, marking the span in which client indexes reload.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.tacz.guns.client.resource.ClientIndexManager;

import org.galderen.taczt.platform.v21.client.RenderReloadLifecycle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientIndexManager.class, remap = false)
public abstract class ClientIndexManagerMixin {
    @Inject(method = "reload", at = @At("HEAD"), require = 1)
    private static void taczt$beginReload(CallbackInfo ci) {
        RenderReloadLifecycle.begin();
    }

    /**
     * If reload throws, end is not called for the begin above.
     */
    @Inject(method = "reload", at = @At("RETURN"), require = 1)
    private static void taczt$finishReload(CallbackInfo ci) {
        RenderReloadLifecycle.end();
    }
}

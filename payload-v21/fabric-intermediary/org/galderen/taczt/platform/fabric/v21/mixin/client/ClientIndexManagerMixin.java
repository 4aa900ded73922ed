/*
 * Brackets each static ClientIndexManager.reload call by calling RenderReloadLifecycle.begin() at
 * its start and RenderReloadLifecycle.end() when it returns normally. With require = 1, mixin
 * application fails if either injection point is missing.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.resource.ClientIndexManager;

import org.galderen.taczt.platform.fabric.v21.client.RenderReloadLifecycle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientIndexManager.class, remap = false)
public abstract class ClientIndexManagerMixin {
    @Inject(method = "reload", at = @At("HEAD"), require = 1)
    private static void taczt$beginReload(CallbackInfo callback) {
        RenderReloadLifecycle.begin();
    }

    @Inject(method = "reload", at = @At("RETURN"), require = 1)
    private static void taczt$finishReload(CallbackInfo callback) {
        RenderReloadLifecycle.end();
    }
}

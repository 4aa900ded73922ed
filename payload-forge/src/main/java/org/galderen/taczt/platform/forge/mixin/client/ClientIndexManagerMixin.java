/*
 * Brackets every ClientIndexManager.reload call with RenderReloadLifecycle.begin at its start and
 * RenderReloadLifecycle.end at its return. The reload body therefore always runs between the two.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.resource.ClientIndexManager;

import org.galderen.taczt.platform.forge.client.RenderReloadLifecycle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientIndexManager.class, remap = false)
public abstract class ClientIndexManagerMixin {
    /**
     * require = 1 on both injections makes loading fail if reload cannot be matched, instead of
     * quietly leaving the lifecycle unbracketed.
     */
    @Inject(
            method = "reload",
            at = @At("HEAD"),
            require = 1
    )
    private static void taczt$beginReload(CallbackInfo ci) {
        RenderReloadLifecycle.begin();
    }

    @Inject(
            method = "reload",
            at = @At("RETURN"),
            require = 1
    )
    private static void taczt$finishReload(CallbackInfo ci) {
        RenderReloadLifecycle.end();
    }
}

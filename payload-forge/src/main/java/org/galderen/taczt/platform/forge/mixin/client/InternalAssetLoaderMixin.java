/*
 * Brackets onResourceReload with RenderReloadLifecycle.begin at HEAD and end at RETURN, so the
 * render lifecycle sees both the start and the finish of each reload.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.resource.InternalAssetLoader;

import org.galderen.taczt.platform.forge.client.RenderReloadLifecycle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InternalAssetLoader.class, remap = false)
public abstract class InternalAssetLoaderMixin {

    @Inject(method = "onResourceReload", at = @At("HEAD"), require = 1)
    private static void taczt$invalidateBeforeReload(CallbackInfo ci) {
        RenderReloadLifecycle.begin();
    }

    @Inject(method = "onResourceReload", at = @At("RETURN"), require = 1)
    private static void taczt$invalidateAfterReload(CallbackInfo ci) {
        // Only normal returns reach this hook; an exception thrown from onResourceReload skips
        // end.
        RenderReloadLifecycle.end();
    }
}

/*
 * Brackets InternalAssetLoader.onResourceReload with RenderReloadLifecycle.begin at its head and
 * RenderReloadLifecycle.end at its return, so the lifecycle sees the start and finish of the
 * internal asset reload.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.resource.InternalAssetLoader;

import org.galderen.taczt.platform.fabric.v21.client.RenderReloadLifecycle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InternalAssetLoader.class, remap = false)
public abstract class InternalAssetLoaderMixin {
    /**
     * Both handlers are static because the target method is static; require = 1 fails loading if
     * the method is absent.
     */
    @Inject(method = "onResourceReload", at = @At("HEAD"), require = 1)
    private static void taczt$invalidateBeforeReload(CallbackInfo callback) {
        RenderReloadLifecycle.begin();
    }

    @Inject(method = "onResourceReload", at = @At("RETURN"), require = 1)
    private static void taczt$invalidateAfterReload(CallbackInfo callback) {
        RenderReloadLifecycle.end();
    }
}

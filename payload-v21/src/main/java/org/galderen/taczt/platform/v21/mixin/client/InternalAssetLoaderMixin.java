/*
 * Brackets TaCZ's internal asset reload by calling RenderReloadLifecycle.begin at its head and end
 * at its normal return. Code watching that lifecycle can therefore act both before and after
 * assets reload.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.tacz.guns.client.resource.InternalAssetLoader;

import org.galderen.taczt.platform.v21.client.RenderReloadLifecycle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InternalAssetLoader.class, remap = false)
public abstract class InternalAssetLoaderMixin {
    @Inject(method = "onResourceReload", at = @At("HEAD"), require = 1)
    private static void taczt$invalidateBeforeReload(CallbackInfo callback) {
        RenderReloadLifecycle.begin();
    }

    /**
     * If the reload throws, this hook does not run and begin is left without a matching end.
     */
    @Inject(method = "onResourceReload", at = @At("RETURN"), require = 1)
    private static void taczt$invalidateAfterReload(CallbackInfo callback) {
        RenderReloadLifecycle.end();
    }
}

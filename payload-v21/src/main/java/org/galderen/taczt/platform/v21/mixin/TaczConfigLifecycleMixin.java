/*
 * After TACZ loads or reloads a config, rebuilds PassThroughBlockCache from AmmoConfig's
 * pass-through block list, but only for TACZ's COMMON config. The event is read reflectively, so
 * one hook fits event types with or without a getConfig method.
 */
package org.galderen.taczt.platform.v21.mixin;

import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.event.LoadingConfigEvent;

import java.util.List;

import org.galderen.taczt.platform.v21.raytrace.PassThroughBlockCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LoadingConfigEvent.class, remap = false)
public abstract class TaczConfigLifecycleMixin {
    @Inject(method = {"onLoadingConfig", "onReloadingConfig"}, at = @At("TAIL"))
    private static void taczt$prepare(@Coerce Object event, CallbackInfo ci) {
        try {
            Object config;
            try {
                // Events without getConfig are treated as the config itself.
                config = event.getClass().getMethod("getConfig").invoke(event);
            } catch (NoSuchMethodException ignored) {
                config = event;
            }
            // Events for any other mod id or config type are ignored.
            if (!"tacz".equals(config.getClass().getMethod("getModId").invoke(config))
                || !"COMMON".equals(config.getClass().getMethod("getType").invoke(config).toString())) {
                return;
            }
            PassThroughBlockCache.prepare((List) AmmoConfig.PASS_THROUGH_BLOCKS_2.get());
        } catch (ReflectiveOperationException failure) {
            // A missing getModId or getType, or a failing invocation, is raised as an error rather
            // than skipped.
            throw new IllegalStateException("Cannot refresh TaCZ block configuration", failure);
        }
    }
}

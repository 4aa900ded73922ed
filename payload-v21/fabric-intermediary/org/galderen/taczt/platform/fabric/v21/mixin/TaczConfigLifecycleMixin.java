/*
 * After TaCZ loads or reloads a config, rebuilds PassThroughBlockCache from
 * AmmoConfig.PASS_THROUGH_BLOCKS_2, but only for the tacz mod's COMMON config. The event is taken
 * as Object and inspected through reflection, so events with or without getConfig are both
 * handled.
 */
package org.galderen.taczt.platform.fabric.v21.mixin;

import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.event.LoadingConfigEvent;

import java.util.List;

import org.galderen.taczt.platform.fabric.v21.raytrace.PassThroughBlockCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LoadingConfigEvent.class, remap = false)
public abstract class TaczConfigLifecycleMixin {
    @Inject(
        method = {"onLoadingConfig", "onReloadingConfig"},
        at = @At("TAIL")
    )
    private static void taczt$prepare(@Coerce Object event, CallbackInfo ci) {
        try {
            Object config;
            try {
                // Uses the event's getConfig result when that method exists, otherwise treats the
                // event itself as the config.
                config = event.getClass().getMethod("getConfig").invoke(event);
            } catch (NoSuchMethodException ignored) {
                config = event;
            }
            // Configs from other mods and non-COMMON types return early; getType's result is
            // compared through toString.
            if (!"tacz".equals(config.getClass().getMethod("getModId").invoke(config))
                || !"COMMON".equals(config.getClass().getMethod("getType").invoke(config).toString())) {
                return;
            }
            PassThroughBlockCache.prepare((List) AmmoConfig.PASS_THROUGH_BLOCKS_2.get());
        } catch (ReflectiveOperationException failure) {
            // Any reflection failure, including a missing getModId or getType, becomes an
            // unchecked exception that ends the handler.
            throw new IllegalStateException("Cannot refresh TaCZ block configuration", failure);
        }
    }
}

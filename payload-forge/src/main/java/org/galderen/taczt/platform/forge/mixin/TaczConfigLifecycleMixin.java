/*
 * Hooks the end of TaCZ's config load and reload handlers so that PassThroughBlockCache is rebuilt
 * from AmmoConfig.PASS_THROUGH_BLOCKS each time the TaCZ common config file is read.
 */
package org.galderen.taczt.platform.forge.mixin;

import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.event.LoadingConfigEvent;

import java.util.List;

import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.galderen.taczt.platform.forge.raytrace.PassThroughBlockCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LoadingConfigEvent.class, remap = false)
public abstract class TaczConfigLifecycleMixin {
    /**
     * Injecting at TAIL runs the rebuild after TaCZ's own handler body has finished.
     */
    @Inject(method = "onLoadingConfig", at = @At("TAIL"))
    private static void taczt$loaded(ModConfigEvent.Loading event, CallbackInfo callback) { taczt$prepare(event); }
    @Inject(method = "onReloadingConfig", at = @At("TAIL"))
    private static void taczt$reloaded(ModConfigEvent.Reloading event, CallbackInfo callback) { taczt$prepare(event); }
    private static void taczt$prepare(ModConfigEvent event) {
        // Other mods' configs and other TaCZ files pass through these handlers too, so only mod id
        // "tacz" with file "tacz-common.toml" triggers a rebuild. The raw List cast passes the
        // config value on unchecked.
        if ("tacz".equals(event.getConfig().getModId()) && "tacz-common.toml".equals(event.getConfig().getFileName()))
            PassThroughBlockCache.prepare((List) AmmoConfig.PASS_THROUGH_BLOCKS.get());
    }
}

/*
 * Forge mod entry point: the constructor registers config loading and reloading listeners on the
 * mod event bus and logs one of two startup messages, depending on whether taczexpands is loaded.
 * Both listeners go through preparePassThroughCache, which rebuilds PassThroughBlockCache from
 * AmmoConfig.PASS_THROUGH_BLOCKS; logBenchmark is a static logging helper.
 */
package org.galderen.taczt.platform.forge;

import com.mojang.logging.LogUtils;
import com.tacz.guns.config.common.AmmoConfig;

import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.galderen.taczt.platform.forge.raytrace.PassThroughBlockCache;
import org.slf4j.Logger;

@Mod(TacztForge.MOD_ID)
public final class TacztForge {
    public static final String MOD_ID = "taczaccelerated";
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void logBenchmark(String summary) {
        LOGGER.info("[TaCZ:Accel] benchmark result {}", summary);
    }

    public TacztForge() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onConfigLoading);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onConfigReload);

        if (ModList.get().isLoaded("taczexpands")) {
            LOGGER.info("[TaCZ:Accel] Arcana detected. Shared geometry, transform, lookup, and allocation optimizations remain active. Arcana-owned model and attachment rewrites are left untouched.");
        } else {
            LOGGER.info("[TaCZ:Accel] Shared geometry, transform, lookup, and allocation optimizations active.");
        }
    }

    private void onConfigLoading(final ModConfigEvent.Loading event) {
        preparePassThroughCache(event);
    }

    private void onConfigReload(final ModConfigEvent.Reloading event) {
        preparePassThroughCache(event);
    }

    private void preparePassThroughCache(final ModConfigEvent event) {
        // Only configs whose mod id is tacz cause a rebuild; events for other configs are ignored.
        if ("tacz".equals(event.getConfig().getModId())) {
            // The list is read when the event fires, so a reload picks up the new pass-through
            // block values.
            PassThroughBlockCache.prepare((List) AmmoConfig.PASS_THROUGH_BLOCKS.get());
        }
    }
}

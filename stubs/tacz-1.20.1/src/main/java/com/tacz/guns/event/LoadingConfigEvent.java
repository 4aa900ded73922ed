// Stand-in for the gun mod's LoadingConfigEvent (reacts to loading and reloading of its common config), written from the mod's callers.
package com.tacz.guns.event;

import com.tacz.guns.config.common.AmmoConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "tacz", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LoadingConfigEvent {
    public static final String COMMON_CONFIG_NAME = "tacz-common.toml";
    private static volatile Set<ResourceLocation> passThroughBlocks = Set.of();

    private LoadingConfigEvent() {
    }

    @SubscribeEvent
    public static void onLoadingConfig(ModConfigEvent.Loading event) {
        read(event.getConfig());
    }

    @SubscribeEvent
    public static void onReloadingConfig(ModConfigEvent.Reloading event) {
        read(event.getConfig());
    }

    private static void read(ModConfig config) {
        if (!"tacz".equals(config.getModId()) || !COMMON_CONFIG_NAME.equals(config.getFileName())) {
            return;
        }
        Set<ResourceLocation> blocks = new HashSet<>();
        for (String id : AmmoConfig.PASS_THROUGH_BLOCKS.get()) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            if (location != null) {
                blocks.add(location);
            }
        }
        passThroughBlocks = Set.copyOf(blocks);
    }
}

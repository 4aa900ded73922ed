// Stand-in for Fabric loader's client start (Knot and its game provider): lists the mods found on the class path,
// runs their "main" then "client" entrypoints, loads the gun mod's common config (as Fabric's config port does) and
// runs the client, invoking WorldRenderEvents.AFTER_ENTITIES each frame.
package net.fabricmc.loader.impl;

import com.mojang.logging.LogUtils;
import com.tacz.guns.GunMod;
import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.event.LoadingConfigEvent;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.StandInClient;

import org.galderen.taczt.launcher.ConfigFile;
import org.galderen.taczt.launcher.ModScan;
import org.slf4j.Logger;

public final class StandInLauncher {
    private static final Logger LOGGER = LogUtils.getLogger();

    private StandInLauncher() {
    }

    /** The config object the config port hands to loading listeners (it has no event around it). */
    public static final class ModConfig {
        private final String modId;
        private final String fileName;

        ModConfig(String modId, String fileName) {
            this.modId = modId;
            this.fileName = fileName;
        }

        public String getModId() {
            return modId;
        }

        public String getType() {
            return "COMMON";
        }
    }

    public static void launch(BufferedReader commands) throws ReflectiveOperationException {
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        List<ModScan.Mod> mods = ModScan.find(ModScan.FABRIC, loader);
        LOGGER.info("Found {} mods: {}", mods.size(), mods.stream().map(mod -> mod.id() + " " + mod.version()).toList());
        if (FabricLoader.getInstance().isModLoaded(GunMod.MOD_ID)) {
            // The gun mod's entry is loader-neutral (no entrypoint): it is constructed here, before the others.
            new GunMod();
        }
        for (String kind : List.of("main", "client")) {
            for (ModScan.Mod mod : mods) {
                for (String name : mod.entrypoints().getOrDefault(kind, List.of())) {
                    LOGGER.info("Running {} entrypoint of {} ({})", kind, mod.id(), name);
                    Object entrypoint = Class.forName(name, true, loader).getConstructor().newInstance();
                    if (kind.equals("main")) {
                        ((ModInitializer) entrypoint).onInitialize();
                    } else {
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                    }
                }
            }
        }
        if (FabricLoader.getInstance().isModLoaded(GunMod.MOD_ID)) {
            AmmoConfig.PASS_THROUGH_BLOCKS_2.set(ConfigFile.value(Path.of(System.getProperty("taczt.launcher.gameDir", "run")),
                GunMod.COMMON_CONFIG, GunMod.PASS_THROUGH_BLOCKS_KEY, GunMod.PASS_THROUGH_BLOCKS_DEFAULT));
            LoadingConfigEvent.onLoadingConfig(new ModConfig(GunMod.MOD_ID, GunMod.COMMON_CONFIG));
        }
        WorldRenderContext context = new WorldRenderContext() {
        };
        StandInClient.run(commands, new StandInClient.Hooks() {
            @Override
            public void levelStage(StandInClient.Stage stage) {
                if (stage == StandInClient.Stage.AFTER_ENTITIES) {
                    WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
                }
            }
        });
    }
}

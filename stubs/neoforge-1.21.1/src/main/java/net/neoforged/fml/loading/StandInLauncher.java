// Stand-in for NeoForge 21.1's FML loading (a client start): lists the mods found on the class path, constructs
// their @Mod classes, registers @EventBusSubscriber classes on the game bus, loads the gun mod's common config and
// runs the client, posting RenderLevelStageEvent for every stage of each frame.
package net.neoforged.fml.loading;

import com.mojang.logging.LogUtils;
import com.tacz.guns.GunMod;
import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.event.LoadingConfigEvent;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.StandInClient;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.galderen.taczt.launcher.ConfigFile;
import org.galderen.taczt.launcher.ModScan;
import org.slf4j.Logger;

public final class StandInLauncher {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<StandInClient.Stage, RenderLevelStageEvent.Stage> STAGES = Map.of(
        StandInClient.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SKY,
        StandInClient.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
        StandInClient.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_WEATHER);

    private StandInLauncher() {
    }

    public static void launch(BufferedReader commands) throws ReflectiveOperationException {
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        // The event bus logs through log4j's API; without a log4j backend its simple logger is used.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLLoader.setDist(Dist.CLIENT);
        List<ModScan.Mod> mods = ModScan.find(ModScan.NEOFORGE, loader);
        LOGGER.info("Found {} mods: {}", mods.size(), mods.stream().map(mod -> mod.id() + " " + mod.version()).toList());
        for (ModScan.Mod mod : mods) {
            // The gun mod's entry is loader-neutral (no @Mod): it is constructed here, with its mod.
            if (mod.id().equals(GunMod.MOD_ID)) {
                new GunMod();
            }
            for (String name : ModScan.annotated(mod.root(), Mod.class)) {
                LOGGER.info("Constructing mod {} ({})", mod.id(), name);
                Class.forName(name, true, loader).getConstructor().newInstance();
            }
            for (String name : ModScan.annotated(mod.root(), EventBusSubscriber.class)) {
                Class<?> subscriber = Class.forName(name, true, loader);
                EventBusSubscriber on = subscriber.getAnnotation(EventBusSubscriber.class);
                if (Arrays.asList(on.value()).contains(FMLLoader.getDist())) {
                    LOGGER.info("Registering {} on the game bus", name);
                    NeoForge.EVENT_BUS.register(subscriber);
                }
            }
        }
        if (ModList.get().isLoaded(GunMod.MOD_ID)) {
            AmmoConfig.PASS_THROUGH_BLOCKS_2.set(ConfigFile.value(Path.of(System.getProperty("taczt.launcher.gameDir", "run")),
                GunMod.COMMON_CONFIG, GunMod.PASS_THROUGH_BLOCKS_KEY, GunMod.PASS_THROUGH_BLOCKS_DEFAULT));
            LoadingConfigEvent.onLoadingConfig(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.COMMON, GunMod.MOD_ID, GunMod.COMMON_CONFIG)));
        }
        StandInClient.run(commands, new StandInClient.Hooks() {
            @Override
            public void levelStage(StandInClient.Stage stage) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(STAGES.get(stage)));
            }
        });
    }
}

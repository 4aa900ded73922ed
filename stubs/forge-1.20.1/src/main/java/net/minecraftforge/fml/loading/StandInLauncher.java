// Stand-in for Forge 47's FML loading (a client start): lists the mods whose META-INF/mods.toml is on the class path,
// constructs their @Mod classes each with its own mod event bus, registers @Mod.EventBusSubscriber classes on their
// bus, loads the configs mods registered and posts ModConfigEvent.Loading (and, while the game runs, loads a config
// file again and posts ModConfigEvent.Reloading when it changes on disk), posts RegisterClientCommandsEvent, then
// runs the client loop, posting render ticks, client ticks and RenderLevelStageEvent from its hooks.
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.file.FileWatcher;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInClient;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.galderen.taczt.launcher.ConfigFile;
import org.galderen.taczt.launcher.ModScan;
import org.slf4j.Logger;

public final class StandInLauncher {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<StandInClient.Stage, RenderLevelStageEvent.Stage> STAGES = Map.of(
        StandInClient.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SKY,
        StandInClient.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
        StandInClient.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
        StandInClient.Stage.AFTER_LEVEL, RenderLevelStageEvent.Stage.AFTER_LEVEL);

    private StandInLauncher() {
    }

    public static void launch(BufferedReader commands) throws ReflectiveOperationException, IOException {
        StandInClient client = StandInClient.start();
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        List<ModScan.Mod> mods = ModScan.find(ModScan.FORGE, loader);
        LOGGER.info("Found {} mods: {}", mods.size(), mods.stream().map(mod -> mod.id() + " " + mod.version()).toList());
        Map<String, IEventBus> modBuses = new LinkedHashMap<>();
        for (ModScan.Mod mod : mods) {
            modBuses.computeIfAbsent(mod.id(), id -> new EventBus());
            ModLoadingContext.get().setActive(mod.id());
            for (String name : ModScan.annotated(mod.root(), Mod.class)) {
                Class<?> entry = Class.forName(name, false, loader);
                if (entry.getAnnotation(Mod.class).value().equals(mod.id())) {
                    LOGGER.info("Constructing mod {} ({})", mod.id(), name);
                    entry.getConstructor().newInstance();
                }
            }
            for (String name : ModScan.annotated(mod.root(), Mod.EventBusSubscriber.class)) {
                Class<?> subscriber = Class.forName(name, false, loader);
                Mod.EventBusSubscriber on = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                String owner = on.modid().isEmpty() ? mod.id() : on.modid();
                if (!Arrays.asList(on.value()).contains(FMLLoader.getDist())) {
                    continue;
                }
                IEventBus bus = on.bus() == Mod.EventBusSubscriber.Bus.MOD
                        ? modBuses.computeIfAbsent(owner, id -> new EventBus()) : MinecraftForge.EVENT_BUS;
                LOGGER.info("Registering {} on the {} bus", name, on.bus() == Mod.EventBusSubscriber.Bus.MOD ? owner + " mod" : "game");
                bus.register(subscriber);
            }
        }
        // No setup events such as FMLCommonSetupEvent or FMLClientSetupEvent are posted on the mod
        // buses, which Forge fires after mod construction.
        ModLoadingContext.get().setActive(null);
        Path gameDir = Path.of(System.getProperty("taczt.launcher.gameDir", "run"));
        List<Path> watched = new ArrayList<>();
        // Every registered config, SERVER type included, is read from config/ at launch; Forge
        // reads SERVER configs per world from serverconfig instead.
        for (ModConfig config : ModLoadingContext.get().configs()) {
            Path file = load(gameDir, config);
            IEventBus bus = modBuses.get(config.getModId());
            if (bus != null) {
                bus.post(new ModConfigEvent.Loading(config));
                // A missing file is not created with its defaults as Forge does, so it stays
                // unwatched and a file added later is not seen.
                if (Files.isRegularFile(file)) {
                    // As Forge's config watcher: a change on disk loads the file again, on the watcher's thread.
                    watched.add(file);
                    FileWatcher.defaultInstance().addWatch(file, () -> {
                        load(gameDir, config);
                        bus.post(new ModConfigEvent.Reloading(config));
                    });
                }
            }
        }
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posted once before the client runs; Forge posts it each time the server sends its
        // command tree.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        client.run(commands, new StandInClient.Hooks() {
            @Override
            public void renderTick(boolean start, float partialTick) {
                // partialTick is not passed on, since this stub's RenderTickEvent has no
                // renderTickTime, which Forge's carries.
                MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(start ? TickEvent.Phase.START : TickEvent.Phase.END));
            }

            @Override
            public void levelStage(StandInClient.Stage stage, PoseStack pose, float partialTick) {
                // pose and partialTick are dropped because this stub's RenderLevelStageEvent keeps
                // only the stage; Forge's event carries both.
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(STAGES.get(stage)));
            }

            @Override
            public void clientTick(boolean start) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(start ? TickEvent.Phase.START : TickEvent.Phase.END));
            }

            @Override
            public boolean command(String line) {
                return clientCommand(dispatcher, line);
            }
        });
        watched.forEach(FileWatcher.defaultInstance()::removeWatch);
    }

    /** Reads config/<file> into the spec (entries it lacks keep their defaults); returns the file. */
    private static Path load(Path gameDir, ModConfig config) {
        ForgeConfigSpec spec = config.getSpec();
        Map<String, Object> values = new HashMap<>();
        spec.getValues().forEach((path, value) -> values.put(path, ConfigFile.value(gameDir, config.getFileName(), path, value.getDefault())));
        spec.load(values);
        Path file = gameDir.resolve("config").resolve(config.getFileName());
        LOGGER.info("Loaded {} config {} of {} ({})", config.getType(), config.getFileName(), config.getModId(),
                Files.isRegularFile(file) ? file : "defaults, no " + file);
        return file;
    }

    /**
     * A command the client dispatcher knows runs here with its feedback in the chat; any other goes to the server,
     * as Forge's client command handler does.
     */
    private static boolean clientCommand(CommandDispatcher<CommandSourceStack> dispatcher, String line) {
        Minecraft mc = Minecraft.m_91087_();
        String root = line.split("\\s+", 2)[0];
        if (dispatcher.getRoot().getChild(root) == null) {
            mc.f_91074_.f_108617_.m_246623_(line);
            return true;
        }
        CommandSourceStack source = new CommandSourceStack(message -> mc.f_91074_.m_5661_(message, false));
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command /{} failed", line, e);
            System.out.println("[chat] An unexpected error occurred trying to execute that command");
        }
        return true;
    }
}

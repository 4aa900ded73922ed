package org.galderen.taczt.platform.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.ModernKineticGunItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.management.ObjectName;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.StandInClient;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.galderen.taczt.core.cache.CompressedResourceCache;
import org.galderen.taczt.platform.forge.client.GunRenderProfiler;
import org.galderen.taczt.platform.forge.raytrace.PassThroughBlockCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * One start of the Forge payload, woven by the launcher's agent, without a window, in a JVM of its own that logs the
 * methods it runs (the start-test execution: cube profiling on, packed vertex writes off so that per-face cubes go
 * through the cube compiler, as under a shader pack's vertex format).
 */
class ForgeStartTest {
    /** Chat lines typed one by one, each after a pause, so frames run between them; the action runs after the first. */
    private static final class TypedLines extends BufferedReader {
        private final Deque<String> lines;
        private final Runnable action;
        private int typed;

        TypedLines(Runnable action, String... lines) {
            super(new StringReader(""));
            this.lines = new ArrayDeque<>(List.of(lines));
            this.action = action;
        }

        @Override
        public String readLine() throws IOException {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (typed++ == 1) {
                action.run();
            }
            return lines.poll();
        }
    }

    @Test
    void startRegistersTheHandlersAndAnswersCommands(@TempDir Path game) throws Exception {
        System.setProperty("taczt.launcher.frames", "900");
        System.setProperty("taczt.launcher.gameDir", game.toString());
        Path config = Files.createDirectories(game.resolve("config")).resolve("tacz-common.toml");
        Files.writeString(config, "[ammo]\nPassThroughBlocks = [\"minecraft:glass_pane\"]\n");
        // The first HUD layer keeps each frame's graphics (the gun mod's overlay draws into it after) and the level.
        AtomicReference<GuiGraphics> lastHud = new AtomicReference<>();
        AtomicReference<ClientLevel> level = new AtomicReference<>();
        StandInClient.HUD_LAYERS.add((graphics, partialTick, width, height) -> {
            lastHud.set(graphics);
            level.set(Minecraft.m_91087_().f_91073_);
        });
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(tee(out, captured), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(tee(err, captured), true, StandardCharsets.UTF_8));
        try {
            // The config file is edited while the game runs: written over, longer, in one write, so the watcher sees one
            // change (a truncation first would be a change of its own, read half-written).
            StandInLauncher.launch(new TypedLines(() -> {
                try {
                    Files.writeString(config, "[ammo]\nPassThroughBlocks = [\"minecraft:glass_pane\", \"minecraft:oak_leaves\"]\n",
                        StandardOpenOption.WRITE);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }, "/tacztbench cube scalar", "/tacztbench start", "/tacztbench report", "/tacztbench nosuch", "/quit"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = captured.toString(StandardCharsets.UTF_8);

        assertTrue(log.contains("[TaCZ:Accel] Shared geometry, transform, lookup, and allocation optimizations active."), log);
        assertEquals("1.3.3", ModList.get().getModFileById("taczaccelerated").versionString());
        // The client command answers in the chat; the render-tick handler fed the running benchmark.
        assertTrue(log.contains("[chat] [TaCZ:Accel] The 30 second benchmark has started"), log);
        Matcher report = Pattern.compile("\\[chat] \\[TaCZ:Accel] benchmark running: (\\d+) render-tick").matcher(log);
        assertTrue(report.find(), log);
        assertTrue(Integer.parseInt(report.group(1)) > 0, report.group());
        assertTrue(log.contains("[chat] Unknown or incomplete command"), log);
        // The gun mod's config was loaded through its mod bus.
        assertTrue(log.contains("Loaded COMMON config tacz-common.toml of tacz"), log);

        // Frames drew the held gun through its model, and the HUD through the payload's version label.
        assertNotNull(TimelessAPI.getGunDisplay(ModernKineticGunItem.EMPTY_ID, GunMod.M4A1).orElseThrow().getGunModel().getCurrentGunItem());
        assertTrue(ClientIndexManager.GUN_INDEX.containsKey(GunMod.M4A1));
        List<String> hud = lastHud.get().drawn().stream().map(GuiGraphics.Text::text).toList();
        assertEquals(List.of("31", "[TaCZ:Accel] 1.3.3"), hud);

        // The jobs that run as the level, its round and the held gun go on, one by one.
        String ran = (String) ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.sun.management:type=DiagnosticCommand"), "vmPrintTouchedMethods", new Object[] {null},
            new String[] {String[].class.getName()});
        // 1. The level's data load read the gun data through the payload's cache, which keeps the rifle's file compressed.
        List<Object> cached = cached();
        assertTrue(cached.contains(new ResourceLocation("tacz", "guns/m4a1.json")), cached::toString);
        // 2. The rifle's per-face sight is drawn through the scalar cube compiler each frame, in the benchmark's lane.
        assertTrue(GunRenderProfiler.snapshotCubeScalarAndReset().renders() > 0);
        // 3. The round passed the glass pane and stopped on the stone block's face, testing the armor stand beside its path
        // by the payload's hit box.
        EntityKineticBullet round = StreamSupport.stream(level.get().m_104735_().spliterator(), false)
            .filter(EntityKineticBullet.class::isInstance).map(EntityKineticBullet.class::cast).findFirst().orElseThrow();
        Vec3 stop = new Vec3(round.m_20185_(), round.m_20186_(), round.m_20189_());
        assertTrue(stop.equals(new Vec3(0.5, 1.5, -11))
            && ran(ran, "HitboxHelper.taczt$reuseNonPlayerMotion", "BulletCollisionMath.nonPlayerBounds"), stop::toString);
        // 4. The config file edited while the game ran was loaded again and its pass-through blocks prepared again.
        assertEquals(Set.of(new ResourceLocation("minecraft:glass_pane"), new ResourceLocation("minecraft:oak_leaves")),
            passThroughBlocks());
        // 5. The held gun's state machine read the gun's state through the payload's guards.
        assertTrue(ran(ran, "GunAnimationStateContext.taczt$emptyWhileGunDataIsUnavailable",
            "GunAnimationStateContext.taczt$guardOverheat", "GunAnimationStateContext.taczt$guardHeatProgress",
            "GunAnimationStateContext.taczt$guardShootInterval", "GunAnimationStateContext.taczt$guardSlide"));

        // Every remaining mixin target loads woven (a mixin that fails to apply ends the JVM).
        MixinEnvironment.getCurrentEnvironment().audit();
    }

    /** Whether each "Class.method" (a woven handler by its own name) is in the touched-method log. */
    private static boolean ran(String log, String... methods) {
        return Arrays.stream(methods).allMatch(method -> Pattern.compile("/" + Pattern.quote(method.substring(0, method.indexOf('.')))
            + "\\.(\\S*\\$)?" + Pattern.quote(method.substring(method.indexOf('.') + 1)) + ":").matcher(log).find());
    }

    /** The resources the payload's cache keeps compressed. */
    private static List<Object> cached() throws ReflectiveOperationException {
        Field entries = CompressedResourceCache.class.getDeclaredField("ENTRIES");
        entries.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) entries.get(null);
        synchronized (map) {
            List<Object> resources = new ArrayList<>();
            for (Object key : map.keySet()) {
                Method resource = key.getClass().getDeclaredMethod("resource");
                resource.setAccessible(true);
                resources.add(resource.invoke(key));
            }
            return resources;
        }
    }

    /** The pass-through blocks PassThroughBlockCache last prepared. */
    private static Object passThroughBlocks() throws ReflectiveOperationException {
        Field snapshot = PassThroughBlockCache.class.getDeclaredField("snapshot");
        Method ids = snapshot.getType().getDeclaredMethod("ids");
        snapshot.setAccessible(true);
        ids.setAccessible(true);
        return ids.invoke(snapshot.get(null));
    }

    @Test
    void startTakesTheOptionalModsNamed() throws Exception {
        // ./start itself, with no typed lines: the frame cap ends it; at exit the JVM lists the methods that ran.
        Process start = new ProcessBuilder("../start", "forge", "meshloader", "acceleratedrendering", "-Dtaczt.launcher.headless=true",
                "-Dtaczt.launcher.frames=3", "-Dmixin.debug.verbose=true", "-XX:+UnlockDiagnosticVMOptions", "-XX:+LogTouchedMethods",
                "-XX:+PrintTouchedMethodsAtExit").redirectErrorStream(true).start();
        String log = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, start.waitFor(), log);
        assertTrue(log.contains("Found 4 mods: [tacz 1.1.4, taczaccelerated 1.3.3, taczmeshloader 1.0.0, acceleratedrendering 1.0.0]"), log);
        // Its level-stage hook loaded CoreFeature, woven by the mixin the plugin lets apply with the mod present.
        assertTrue(log.contains("Mixing client.AcceleratedRenderStateMixin from taczaccelerated.mixins.json into "
                + "com.github.argon4w.acceleratedrendering.core.CoreFeature"), log);
        // The mesh loader's mesh, drawn on the gun model, went through the payload's emitter.
        assertTrue(Pattern.compile("(?m)^com/example/taczmeshloader/core/PolyMesh\\.handler\\$\\w+\\$taczt\\$emitMesh:").matcher(log).find()
                && log.contains("\norg/galderen/taczt/platform/forge/client/MeshVertexEmitter.emit:"), "mesh emit");
        // The held gun's laser beam, drawn through Accelerated Rendering's compat, took its context from the cache.
        assertTrue(Pattern.compile("(?m)^com/tacz/guns/compat/ar/ARCompatImpl\\.redirect\\$\\w+\\$taczt\\$reuseBeamContext:").matcher(log).find(),
                "laser beam");
    }

    private static OutputStream tee(OutputStream a, OutputStream b) {
        return new OutputStream() {
            @Override
            public void write(int c) throws IOException {
                a.write(c);
                b.write(c);
            }

            @Override
            public void write(byte[] bytes, int off, int len) throws IOException {
                a.write(bytes, off, len);
                b.write(bytes, off, len);
            }
        };
    }
}

package org.galderen.taczt.platform.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.item.ModernKineticGunItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.StandInClient;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** One start of the Forge payload, woven by the launcher's agent, without a window. */
class ForgeStartTest {
    /** Chat lines typed one by one, each after a pause, so frames run between them. */
    private static final class TypedLines extends BufferedReader {
        private final Deque<String> lines;

        TypedLines(String... lines) {
            super(new StringReader(""));
            this.lines = new ArrayDeque<>(List.of(lines));
        }

        @Override
        public String readLine() throws IOException {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return lines.poll();
        }
    }

    @Test
    void startRegistersTheHandlersAndAnswersCommands() throws Exception {
        System.setProperty("taczt.launcher.frames", "900");
        // The first HUD layer keeps each frame's graphics; the gun mod's overlay draws into it after.
        AtomicReference<GuiGraphics> lastHud = new AtomicReference<>();
        StandInClient.HUD_LAYERS.add((graphics, partialTick, width, height) -> lastHud.set(graphics));
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(tee(out, captured), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(tee(err, captured), true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.launch(new TypedLines("/tacztbench start", "/tacztbench report", "/tacztbench nosuch", "/quit"));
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

        // Every remaining mixin target loads woven (a mixin that fails to apply ends the JVM).
        MixinEnvironment.getCurrentEnvironment().audit();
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

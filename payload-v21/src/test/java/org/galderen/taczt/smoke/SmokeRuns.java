package org.galderen.taczt.smoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Each smoke mode as its start line runs it (README): ./start in a JVM of its own, with a window (the tests run under
 * Xvfb), shortened by the mode's own options. Each logs its pass line and the start stops by itself. Each loader's test class runs them with that loader (see pom.xml).
 */
abstract class SmokeRuns {
    static final String[] SHORT_CAPTURE = {"-Dtaczt.smoke.perf=true", "-Dtaczt.smoke.warmSeconds=0", "-Dtaczt.benchmark.seconds=5"};

    /** The game directory of the last start. */
    Path gameDir;

    abstract String loader();

    /** Runs ./start with the optional mods (by stand-in name) and JVM options, returning its log once it has stopped. */
    String start(List<String> mods, String... options) throws Exception {
        return start(0, mods, options);
    }

    /** As start, the start ending with the exit code given. */
    String start(int exitCode, List<String> mods, String... options) throws Exception {
        gameDir = Files.createTempDirectory(Path.of("target"), "smoke-" + loader());
        List<String> command = new ArrayList<>(List.of("../start", loader()));
        command.addAll(mods);
        command.addAll(List.of("-Dtaczt.launcher.frames=100000", "-Dtaczt.launcher.gameDir=" + gameDir.toAbsolutePath()));
        command.addAll(Arrays.asList(options));
        Path log = gameDir.resolve("log.txt");
        // Standard input stays open (its end would stop the game) until the start has stopped.
        Process start = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean stopped = start.waitFor(150, TimeUnit.SECONDS);
        start.destroyForcibly();
        String text = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(stopped, () -> "the start did not stop:\n" + text);
        assertEquals(exitCode, start.exitValue(), text);
        return text;
    }

    static void assertLogged(String log, String... lines) {
        for (String line : lines) {
            assertTrue(log.contains(line), () -> line + " is missing from:\n" + log);
        }
    }

    @Test
    void defaultMode() throws Exception {
        String log = start(List.of(), "-Dtaczt.smoke=true");
        assertLogged(log, "PORT_SMOKE_GUN requested=tacz:m4a1 clientStack=tacz:m4a1", "PORT_SMOKE_PASS");
        // The GPU renderer took the held gun's parts and drew them.
        assertTrue(Pattern.compile("PORT_SMOKE_PASS frames=\\d+ captures=[1-9]\\d* .* draws=[1-9]").matcher(log).find(), log);
    }

    @Test
    void perfMode() throws Exception {
        List<String> options = new ArrayList<>(List.of("-Dtaczt.smoke=true"));
        options.addAll(List.of(SHORT_CAPTURE));
        String log = start(List.of(), options.toArray(String[]::new));
        assertLogged(log, "PORT_FIRSTPERSON_CAPTURE_START", "PORT_FIRSTPERSON_RESULT", "PORT_SMOKE_PASS");
        // The capture measured frames that drew the held gun's model.
        assertTrue(Pattern.compile("PORT_FIRSTPERSON_RESULT .* modelCalls=[1-9]").matcher(log).find(), log);
    }

    @Test
    void gunMode() throws Exception {
        List<String> options = new ArrayList<>(List.of("-Dtaczt.smoke=true", "-Dtaczt.smoke.gun=tacz:demo_rifle"));
        options.addAll(List.of(SHORT_CAPTURE));
        assertLogged(start(List.of(), options.toArray(String[]::new)),
                "PORT_SMOKE_GUN requested=tacz:demo_rifle clientStack=tacz:demo_rifle", "PORT_SMOKE_PASS");
    }

    @Test
    void gunModeWithNoSuchGun() throws Exception {
        // The gun mod's builder gives no gun for an id its packs do not hold, and the probe stops the start.
        String log = start(1, List.of(), "-Dtaczt.smoke=true", "-Dtaczt.smoke.gun=tacz:no_such_gun");
        assertLogged(log, "Smoke gun did not build: requested=tacz:no_such_gun");
        assertFalse(log.contains("PORT_SMOKE_PASS"), log);
    }

    @Test
    void meshMode() throws Exception {
        List<String> options = new ArrayList<>(List.of("-Dtaczt.smoke=true", "-Dtaczt.smoke.mesh=true"));
        options.addAll(List.of(SHORT_CAPTURE));
        assertLogged(start(List.of("meshloader"), options.toArray(String[]::new)), "MESH_PARITY_PASS", "MESH_MIXIN_PASS",
                "PORT_SMOKE_PASS");
    }

    @Test
    void shaderSmoke() throws Exception {
        assertLogged(start(List.of("iris"), "-Diris.shaderPack=standin.zip", "-Dtaczt.render.shaderGpu=true", "-Dtaczt.smoke.shader=true",
                "-Dtaczt.render.validateState=true"), "SHADER_SMOKE_PHASE 4", "SHADER_SMOKE_SCREENSHOT", "SHADER_SMOKE_PASS");
    }

    @Test
    void visualsMode() throws Exception {
        assertLogged(start(List.of(), "-Dtaczt.smoke=true", "-Dtaczt.smoke.visuals=true"), "PORT_VISUAL_CAPTURE itemFrames count=5",
                "PORT_VISUAL_CAPTURE gunRefit", "PORT_VISUAL_PASS");
        for (String screenshot : new String[] {"taczt-item-frame-gun-wall.png", "taczt-gun-refit-preview.png"}) {
            BufferedImage image = ImageIO.read(gameDir.resolve("screenshots").resolve(screenshot).toFile());
            // Read from the framebuffer: the sky's colour, and the guns drawn over it.
            long drawn = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    drawn += image.getRGB(x, y) != image.getRGB(0, 0) ? 1 : 0;
                }
            }
            assertTrue(drawn > 1000, screenshot + ": " + drawn);
        }
    }
}

package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The shader smoke run under the Iris stand-in's pack (own execution): idle, aim, look around, reload, then its checks. */
class ShaderSmokeProbeTest {
    @Test
    void shaderSmokeDrawsThroughTheGpuPathUnderThePackAndStops() throws Exception {
        Path gameDir = Files.createTempDirectory("taczt-shader-smoke");
        System.setProperty("taczt.launcher.gameDir", gameDir.toString());
        System.setProperty("taczt.smoke.shader", "true");
        System.setProperty("taczt.render.validateState", "true");
        String log = Game.play(6000);

        assertEquals(1, Game.results(log, "SHADER_SMOKE_START gpu=GPU").size(), log);
        String pass = Game.results(log, "SHADER_SMOKE_PASS").get(0);
        assertTrue(pass.matches("SHADER_SMOKE_PASS captures=[1-9]\\d* stateChecks=[1-9]\\d* aimingFrames=[1-9]\\d* .*"), pass);
        assertTrue(Files.isRegularFile(gameDir.resolve("screenshots/taczt-shader-scope.png")));
        assertTrue(Files.isRegularFile(gameDir.resolve("screenshots/taczt-shader-held.png")));
    }
}

package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The item-frame wall probe in its GPU modes with the packed checks, to its second capture (after its fixed 45 s warm-up). */
class WallProbeTest {
    @Test
    void wallProbeChecksPackedAndGpuParityBuildsTheWallAndCaptures() throws Exception {
        System.setProperty("taczt.benchmark.wall", "true");
        System.setProperty("taczt.benchmark.gpu", "true");
        System.setProperty("taczt.benchmark.packed", "true");
        String log = Game.play(6000, new Game.Line(text -> text.contains("GPU_USAGE run=1"), "/quit"));

        assertEquals(1, Game.results(log, "GPU_PARITY passed").size(), log);
        assertEquals(1, Game.results(log, "PACKED_PARITY passed cubes=5").size(), log);
        assertEquals(1, Game.results(log, "WALL_SETUP frames=128 camera=0.5,125.5,4.5").size(), log);
        List<String> captures = Game.results(log, "WALL_CAPTURE run=0 config=packed samples=");
        assertEquals(1, captures.size(), log);
        assertTrue(Integer.parseInt(captures.get(0).replaceAll(".*samples=(\\d+).*", "$1")) > 0, captures.get(0));
        // The wall's guns were drawn: by packed cube writes with the GPU renderer off, then captured by it.
        assertTrue(Long.parseLong(Game.results(log, "PACKED_USAGE run=0").get(0).replaceAll(".*cubes=(\\d+).*", "$1")) > 0, log);
        assertEquals(1, Game.results(log, "WALL_CAPTURE run=1 config=gpu").size(), log);
        assertTrue(Long.parseLong(Game.results(log, "GPU_USAGE run=1").get(0).replaceAll(".*captures=(\\d+).*", "$1")) > 0, log);
    }
}

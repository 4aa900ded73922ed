package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The item-frame wall probe with its packed A/B configurations, to its first capture (after its fixed 45 s warm-up). */
class WallProbeTest {
    @Test
    void wallProbeChecksPackedParityBuildsTheWallAndCaptures() throws Exception {
        System.setProperty("taczt.benchmark.wall", "true");
        System.setProperty("taczt.benchmark.packed", "true");
        String log = Game.play(6000, new Game.Line(text -> text.contains("PACKED_USAGE run=0"), "/quit"));

        assertEquals(1, Game.results(log, "PACKED_PARITY passed cubes=5").size(), log);
        assertEquals(1, Game.results(log, "WALL_SETUP frames=128 camera=0.5,125.5,4.5").size(), log);
        List<String> captures = Game.results(log, "WALL_CAPTURE run=0 config=original samples=");
        assertEquals(1, captures.size(), log);
        assertTrue(Integer.parseInt(captures.get(0).replaceAll(".*samples=(\\d+).*", "$1")) > 0, captures.get(0));
    }
}

package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The scenario benchmark with the Arcana probe (the add-on's stand-in is loaded); /tacztbench stop refuses, the run goes its length. */
class ArcanaProbeTest {
    private static final String REFUSAL = "[chat] [TaCZ:Accel] This 30 second benchmark cannot be stopped early.";

    @Test
    void scenarioBenchmarkPassesTheArcanaProbeAndRunsItsFullLengthThoughAskedToStop() throws Exception {
        System.setProperty("taczt.benchmark.auto", "true");
        System.setProperty("taczt.benchmark.scenario", "true");
        System.setProperty("taczt.benchmark.arcana", "true");
        System.setProperty("taczt.benchmark.warmFrames", "10");
        System.setProperty("taczt.benchmark.seconds", "5");
        System.setProperty("taczt.benchmark.exit", "true");
        String log = Game.play(3000, new Game.Line(text -> text.contains("ARCANA_PROBE_PASS"), "/tacztbench stop"),
                new Game.Line(text -> text.contains(REFUSAL), "/tacztbench report"));

        assertTrue(log.contains("[server] Gave 1 tacz:modern_kinetic_gun{GunId=\"tacztprobe:ak47\"}"), log);
        assertEquals(List.of("ARCANA_PROBE_PASS switches=20 display/model/state-machine matched with cache warm"), Game.results(log, "ARCANA_PROBE_PASS"));
        // Refused while the run goes on; the run still ends by itself with its summary and lanes.
        int refused = log.indexOf(REFUSAL);
        assertTrue(refused > log.indexOf("ARCANA_PROBE_PASS"), log);
        int running = log.indexOf("[chat] [TaCZ:Accel] benchmark running: ", refused);
        assertTrue(running > refused, log);
        int complete = log.indexOf("[chat] [TaCZ:Accel] The 30 second benchmark is complete.", running);
        assertTrue(complete > running, log);
        assertTrue(log.indexOf("benchmark result ", complete) > complete, log);
        assertTrue(log.contains("[chat] [TaCZ:Accel] Bullet rendering."), log);
    }
}

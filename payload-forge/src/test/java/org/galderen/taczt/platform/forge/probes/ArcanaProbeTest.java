package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The scenario benchmark with the Arcana probe (the add-on's stand-in is loaded), stopped early by /tacztbench stop. */
class ArcanaProbeTest {
    @Test
    void scenarioBenchmarkPassesTheArcanaProbeAndStopsEarlyWithItsSummary() throws Exception {
        System.setProperty("taczt.benchmark.auto", "true");
        System.setProperty("taczt.benchmark.scenario", "true");
        System.setProperty("taczt.benchmark.arcana", "true");
        System.setProperty("taczt.benchmark.warmFrames", "10");
        System.setProperty("taczt.benchmark.seconds", "120");
        System.setProperty("taczt.benchmark.exit", "true");
        String log = Game.play(3000, new Game.Line(text -> text.contains("ARCANA_PROBE_PASS"), "/tacztbench stop"));

        assertTrue(log.contains("[server] Gave 1 tacz:modern_kinetic_gun{GunId=\"tacztprobe:ak47\"}"), log);
        assertEquals(List.of("ARCANA_PROBE_PASS switches=20 display/model/state-machine matched with cache warm"), Game.results(log, "ARCANA_PROBE_PASS"));
        // The summary follows the probe: a run far shorter than its 120 seconds.
        Matcher summary = Pattern.compile("benchmark result (\\d+) render-tick wall-time samples").matcher(log);
        assertTrue(summary.find(log.indexOf("ARCANA_PROBE_PASS")), log);
        assertTrue(Integer.parseInt(summary.group(1)) < 600, summary.group());
        assertTrue(log.contains("[chat] [TaCZ:Accel] The 30 second benchmark is complete."), log);
        assertTrue(log.contains("[chat] [TaCZ:Accel] Bullet rendering."), log);
    }
}

package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The first-person matrix shortened to two runs (firing, with the CPU path then the direct GPU draw), a resource reload between them. */
class FirstPersonProbeTest {
    @Test
    void firstPersonMatrixChecksParityRunsEachBackendWritesValidResultsAndStops() throws Exception {
        Path gameDir = Files.createTempDirectory("taczt-firstperson");
        System.setProperty("taczt.launcher.gameDir", gameDir.toString());
        System.setProperty("taczt.benchmark.firstperson", "true");
        System.setProperty("taczt.benchmark.scenarios", "FIRE");
        System.setProperty("taczt.benchmark.backends", "OFF,DIRECT");
        System.setProperty("taczt.benchmark.repeats", "1");
        System.setProperty("taczt.benchmark.seconds", "5");
        System.setProperty("taczt.benchmark.resourceReloadEvery", "1");
        System.setProperty("taczt.benchmark.screenshots", "true");
        System.setProperty("taczt.benchmark.exit", "true");
        String log = Game.play(20000);

        assertEquals(1, Game.results(log, "DIRECT_PARITY passed").size(), log);
        assertEquals(List.of("FIRSTPERSON_COMPLETE runs=2"), Game.results(log, "FIRSTPERSON_COMPLETE"));
        assertEquals(1, Game.results(log, "FIRSTPERSON_RESOURCE_RELOAD_COMPLETE count=1").size(), log);
        List<String> results = Game.results(log, "FIRSTPERSON_RESULT Run[gun=tacz:m4a1, scenario=FIRE, backend=");
        assertEquals(2, results.size(), log);
        assertTrue(results.stream().allMatch(line -> line.matches(".* wholeFrames=[1-9]\\d* .*")), results::toString);
        File[] runs = gameDir.resolve("logs/taczt-firstperson").toFile().listFiles()[0].listFiles();
        assertEquals(2, runs.length);
        for (File run : runs) {
            JsonObject json = JsonParser.parseString(Files.readString(run.toPath())).getAsJsonObject();
            assertTrue(json.get("valid").getAsBoolean(), json::toString);
            assertTrue(json.get("successfulShots").getAsInt() > 0, json::toString);
            assertEquals(1920, json.get("width").getAsInt());
        }
        assertTrue(JsonParser.parseString(Files.readString(runs[0].toPath().resolveSibling("001.json"))).getAsJsonObject().get("directDraws").getAsLong() > 0);
        assertEquals(2, gameDir.resolve("screenshots").toFile().list().length);
    }
}

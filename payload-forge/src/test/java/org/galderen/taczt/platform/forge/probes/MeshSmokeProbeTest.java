package org.galderen.taczt.platform.forge.probes;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The mesh loader smoke check, with the mesh loader's stand-in loaded. */
class MeshSmokeProbeTest {
    @Test
    void meshSmokeFindsTheMeshLoaderMixinApplied() throws Exception {
        System.setProperty("taczt.smoke.mesh", "true");
        String log = Game.play(120, new Game.Line(text -> text.contains("MESH_MIXIN"), "/quit"));

        assertEquals(1, Game.results(log, "MESH_MIXIN_PASS").size(), log);
    }
}

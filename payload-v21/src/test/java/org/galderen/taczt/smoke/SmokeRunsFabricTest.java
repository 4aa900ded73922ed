package org.galderen.taczt.smoke;

import java.util.List;

import org.junit.jupiter.api.Test;

class SmokeRunsFabricTest extends SmokeRuns {
    @Override
    String loader() {
        return "fabric";
    }

    /** GpuWindowContextMixin asks for the newest 4.x context; switched off, the window is made as the host asks. */
    @Test
    void windowContext() throws Exception {
        assertLogged(start(List.of(), "-Dtaczt.launcher.frames=10"), "window with an OpenGL 4.", "Stopping after 10 frames");
        assertLogged(start(List.of(), "-Dtaczt.launcher.frames=10", "-Dtaczt.render.upgradeContext=false"), "window with an OpenGL",
                "Stopping after 10 frames");
    }
}

package org.galderen.taczt.platform.forge.jobs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** With -Dtaczt.render.cubeMode=VANILLA (own surefire execution) cubes are left to the gun mod's compile, empty faces included. */
class VanillaCubeModeTest {
    @Test
    void vanillaModeLeavesCubesToTheGunModsCompile() throws Exception {
        assertEquals("VANILLA", System.getProperty("taczt.render.cubeMode"));
        assertArrayEquals(Scene.unwoven(ForgeJobsTest.Cubes.class), Scene.woven(ForgeJobsTest.Cubes.class));
    }
}

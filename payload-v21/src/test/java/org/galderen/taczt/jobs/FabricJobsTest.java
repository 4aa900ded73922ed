package org.galderen.taczt.jobs;

import java.lang.reflect.Constructor;

import net.fabricmc.loader.impl.StandInLauncher;

class FabricJobsTest extends Jobs {
    /** The Fabric config port hands over the config itself, on load and on reload alike. */
    @Override
    Object configEvent(String modId, boolean reload) throws ReflectiveOperationException {
        Constructor<StandInLauncher.ModConfig> config = StandInLauncher.ModConfig.class.getDeclaredConstructor(String.class, String.class);
        config.setAccessible(true);
        return config.newInstance(modId, modId + "-common.toml");
    }
}

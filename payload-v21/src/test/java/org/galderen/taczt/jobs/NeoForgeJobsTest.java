/*
 * Runs the inherited jobs on NeoForge, supplying a COMMON config event for the mod id: Reloading
 * when asked to reload, otherwise Loading.
 */
package org.galderen.taczt.jobs;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

class NeoForgeJobsTest extends Jobs {
    @Override
    Object configEvent(String modId, boolean reload) {
        ModConfig config = new ModConfig(ModConfig.Type.COMMON, modId, modId + "-common.toml");
        return reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config);
    }
}

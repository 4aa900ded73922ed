/*
 * Logs a line when Fabric calls the common mod initializer.
 */
package org.galderen.taczt.platform.fabric;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ModInitializer;

public final class TacztFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        LogUtils.getLogger().info("[TaCZ:Accel] Fabric 1.21.1 payload loaded");
    }
}

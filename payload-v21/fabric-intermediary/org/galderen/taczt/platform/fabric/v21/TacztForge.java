/*
 * Holds the mod id and writes benchmark messages to the log at info level with a fixed prefix.
 */
package org.galderen.taczt.platform.fabric.v21;

import com.mojang.logging.LogUtils;

public final class TacztForge {
    public static final String MOD_ID = "taczaccelerated";

    public static void logBenchmark(final String message) {
        LogUtils.getLogger().info("[TaCZ:Accel] benchmark result {}", message);
    }
}

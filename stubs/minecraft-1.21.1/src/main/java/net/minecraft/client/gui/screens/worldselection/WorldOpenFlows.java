// Stand-in for Minecraft 1.21.1's WorldOpenFlows (Mojang names), written from the mod's callers: opens a
// singleplayer world by starting the stand-in integrated server.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Loads the world named levelId; runs onFail if it cannot be loaded. */
    public void openWorld(String levelId, Runnable onFail) {
        IntegratedServer server;
        try {
            server = new IntegratedServer(levelId);
        } catch (RuntimeException failure) {
            onFail.run();
            return;
        }
        minecraft.doWorldLoad(server);
    }
}

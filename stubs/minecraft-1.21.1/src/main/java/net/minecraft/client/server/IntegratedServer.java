// Stand-in for Minecraft 1.21.1's IntegratedServer (Mojang names): the singleplayer server.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(String levelId) {
        super(levelId);
    }
}

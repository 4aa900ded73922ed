// Stand-in for Minecraft 1.20.1's IntegratedServer, written from the mod's callers.
package net.minecraft.client.server;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
}

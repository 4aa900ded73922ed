// Stand-in for Minecraft 1.21.1's GameType (Mojang names), written from the mod's callers.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE
}

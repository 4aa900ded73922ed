// Stand-in for Minecraft 1.20.1's GameType, written from the mod's callers.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

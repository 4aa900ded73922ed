// Stand-in for Minecraft 1.20.1's Difficulty, written from the mod's callers.
package net.minecraft.world;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }

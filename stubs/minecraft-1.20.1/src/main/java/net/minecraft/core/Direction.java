// Stand-in for Minecraft 1.20.1's Direction (SRG member names), written from the mod's callers.
package net.minecraft.core;

public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }

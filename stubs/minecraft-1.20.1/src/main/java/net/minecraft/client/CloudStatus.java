// Stand-in for Minecraft 1.20.1's CloudStatus, written from the mod's callers.
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }

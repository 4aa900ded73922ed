// Stand-in for Minecraft 1.20.1's Screen, written from the mod's callers (no GUI is drawn).
package net.minecraft.client.gui.screens;

public class Screen {
}

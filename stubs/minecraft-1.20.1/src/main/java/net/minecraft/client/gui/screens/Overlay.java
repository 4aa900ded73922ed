// Stand-in for Minecraft 1.20.1's Overlay (e.g. the loading overlay), written from the mod's callers.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}

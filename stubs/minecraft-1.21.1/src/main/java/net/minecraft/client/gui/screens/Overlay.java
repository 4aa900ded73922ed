// Stand-in for Minecraft 1.21.1's Overlay (Mojang names): a full-window overlay such as the loading overlay.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}

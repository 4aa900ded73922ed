// Stand-in for Minecraft 1.21.1's Screen (Mojang names), written from the mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Draws the screen over the frame; the base draws nothing. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}

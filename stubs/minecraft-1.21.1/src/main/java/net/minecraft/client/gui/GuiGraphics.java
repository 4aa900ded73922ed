// Stand-in for Minecraft 1.21.1's GuiGraphics (Mojang names), written from the mod's callers. Glyphs are not
// drawn by the stand-in; drawString returns where the text ends, as vanilla does.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public class GuiGraphics {
    public int drawString(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    /** The GUI's size: the window's, or vanilla's default window size when running without one. */
    public int guiWidth() {
        Window window = Minecraft.getInstance().getWindow();
        return window == null ? 854 : window.getWidth();
    }

    public int guiHeight() {
        Window window = Minecraft.getInstance().getWindow();
        return window == null ? 480 : window.getHeight();
    }
}

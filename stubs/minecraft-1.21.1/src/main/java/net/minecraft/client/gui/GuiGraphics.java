// Stand-in for Minecraft 1.21.1's GuiGraphics (Mojang names), written from the mod's callers. Glyphs are not
// drawn by the stand-in; drawString returns where the text ends, as vanilla does.
package net.minecraft.client.gui;

public class GuiGraphics {
    public int drawString(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }
}

// Stand-in for Minecraft 1.20.1's GuiGraphics (SRG member names), written from the mod's callers.
// Minimal: text is recorded, not rasterised.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    /** One drawn string. */
    public record Text(String text, int x, int y, int color) {}

    private final List<Text> drawn = new ArrayList<>();

    /** drawString(font, text, x, y, color): returns the x after the text */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add(new Text(text, x, y, color));
        return x + font.m_92895_(text);
    }

    public List<Text> drawn() { return drawn; }
}

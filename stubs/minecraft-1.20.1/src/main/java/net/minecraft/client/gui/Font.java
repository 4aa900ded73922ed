// Stand-in for Minecraft 1.20.1's Font, written from the mod's callers. Minimal: no glyphs are drawn;
// every character is 6 pixels wide (the width of most vanilla glyphs incl. spacing).
package net.minecraft.client.gui;

public class Font {
    /** width */
    public int m_92895_(String text) { return text.length() * 6; }
}

// Stand-in for Minecraft 1.21.1's Font (Mojang names): text metrics only (glyph drawing is not part of the
// stand-in); every character is 6 pixels wide, like most of vanilla's default font.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}

// Stand-in for Minecraft 1.20.1's VideoMode (SRG member names), written from the mod's callers.
package com.mojang.blaze3d.platform;

/**
 * A GLFW mode's size and refresh rate, without the colour bits Minecraft's also compares.
 */
public final class VideoMode {
    private final int width, height, refreshRate;

    VideoMode(org.lwjgl.glfw.GLFWVidMode mode) {
        this.width = mode.width();
        this.height = mode.height();
        this.refreshRate = mode.refreshRate();
    }

    public int m_85332_() { return width; }
    public int m_85335_() { return height; }
    public int m_85341_() { return refreshRate; }

    @Override public boolean equals(Object o) {
        return o instanceof VideoMode m && m.width == width && m.height == height && m.refreshRate == refreshRate;
    }

    @Override public int hashCode() { return (width * 31 + height) * 31 + refreshRate; }

    @Override public String toString() { return width + "x" + height + "@" + refreshRate; }
}

// Stand-in for Minecraft 1.20.1's Window (SRG member names), written from the mod's callers.
// Minimal: holds the framebuffer size, fullscreen state and the monitor; switching to fullscreen
// takes the preferred video mode's size. A launcher with a GLFW window keeps these values in step.
package com.mojang.blaze3d.platform;

import java.util.Optional;

public final class Window {
    private int width, height;
    private int windowedWidth, windowedHeight;
    private boolean fullscreen;
    private int refreshRate = 60;
    private Monitor monitor;
    private Optional<VideoMode> preferredMode = Optional.empty();
    public long handle;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getWidth (framebuffer) */
    public int m_85441_() { return width; }

    /** getHeight (framebuffer) */
    public int m_85442_() { return height; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** isFullscreen */
    public boolean m_85440_() { return fullscreen; }

    /** toggleFullScreen */
    public void m_85438_() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            windowedWidth = width;
            windowedHeight = height;
        } else {
            setSize(windowedWidth, windowedHeight);
        }
    }

    /** changeFullscreenVideoMode: applies the preferred mode while fullscreen. */
    public void m_85437_() {
        if (fullscreen && preferredMode.isPresent()) {
            setSize(preferredMode.get().m_85332_(), preferredMode.get().m_85335_());
            refreshRate = preferredMode.get().m_85341_();
        }
    }

    /** setPreferredFullscreenVideoMode */
    public void m_85405_(Optional<VideoMode> mode) { preferredMode = mode; }

    /** findBestMonitor (nullable) */
    public Monitor m_85450_() { return monitor; }

    public void setMonitor(Monitor monitor) { this.monitor = monitor; }

    /** getRefreshRate */
    public int m_85377_() { return refreshRate; }
}

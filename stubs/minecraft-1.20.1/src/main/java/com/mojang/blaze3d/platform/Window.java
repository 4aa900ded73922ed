// Stand-in for Minecraft 1.20.1's Window (SRG member names), written from the mod's callers.
// Minimal: holds the framebuffer size, fullscreen state and the monitor; switching to fullscreen
// takes the preferred video mode's size. open() makes it a GLFW window with an OpenGL context (the client loop's).
package com.mojang.blaze3d.platform;

import java.util.Optional;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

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

    /** toggleFullScreen: onto the monitor in its preferred (or current) mode, or back to the windowed size. */
    public void m_85438_() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            windowedWidth = width;
            windowedHeight = height;
        }
        m_85437_();
    }

    /** changeFullscreenVideoMode: applies the preferred mode while fullscreen (GLFW switches the monitor's mode). */
    public void m_85437_() {
        if (fullscreen) {
            int w = preferredMode.map(VideoMode::m_85332_).orElse(width), h = preferredMode.map(VideoMode::m_85335_).orElse(height);
            refreshRate = preferredMode.map(VideoMode::m_85341_).orElse(refreshRate);
            if (handle != 0L && monitor != null) GLFW.glfwSetWindowMonitor(handle, monitor.handle, 0, 0, w, h, refreshRate);
            setSize(w, h);
        } else {
            if (handle != 0L) GLFW.glfwSetWindowMonitor(handle, 0L, 0, 0, windowedWidth, windowedHeight, GLFW.GLFW_DONT_CARE);
            setSize(windowedWidth, windowedHeight);
        }
        if (handle != 0L) {
            GLFW.glfwPollEvents();
            int[] fw = new int[1], fh = new int[1];
            GLFW.glfwGetFramebufferSize(handle, fw, fh);
            if (fw[0] > 0 && fh[0] > 0) setSize(fw[0], fh[0]);
        }
    }

    /** setPreferredFullscreenVideoMode */
    public void m_85405_(Optional<VideoMode> mode) { preferredMode = mode; }

    /** findBestMonitor (nullable) */
    public Monitor m_85450_() { return monitor; }

    /** getRefreshRate */
    public int m_85377_() { return refreshRate; }

    /** Opens a GLFW window of the current size with an OpenGL 3.2+ core context, current on this thread. */
    public void open(String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not open a window with an OpenGL 3.2 core context");
        }
        long primary = GLFW.glfwGetPrimaryMonitor();
        monitor = primary == 0L ? null : new Monitor(primary);
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        setSize(w[0], h[0]);
    }

    public boolean shouldClose() { return handle != 0L && GLFW.glfwWindowShouldClose(handle); }

    /** updateDisplay: shows the frame and handles window events (a no-op without a window). */
    public void m_85435_() {
        if (handle == 0L) return;
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        if (w[0] > 0 && h[0] > 0) setSize(w[0], h[0]);
    }

    public void close() {
        if (handle == 0L) return;
        GLFW.glfwDestroyWindow(handle);
        handle = 0L;
        GLFW.glfwTerminate();
    }
}

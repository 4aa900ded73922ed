// Stand-in for Minecraft 1.20.1's Monitor (SRG member names), written from the mod's callers: a GLFW monitor's video modes.
package com.mojang.blaze3d.platform;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

public final class Monitor {
    final long handle;
    private final List<VideoMode> modes = new ArrayList<>();

    public Monitor(long handle) {
        this.handle = handle;
        GLFWVidMode.Buffer found = GLFW.glfwGetVideoModes(handle);
        for (int i = 0; found != null && i < found.limit(); i++) {
            VideoMode mode = new VideoMode(found.get(i));
            if (!modes.contains(mode)) modes.add(mode);
        }
    }

    /** getModeCount */
    public int m_84953_() { return modes.size(); }

    /** getMode */
    public VideoMode m_84944_(int index) { return modes.get(index); }
}

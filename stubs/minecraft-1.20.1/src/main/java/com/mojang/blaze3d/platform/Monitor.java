// Stand-in for Minecraft 1.20.1's Monitor (SRG member names), written from the mod's callers.
package com.mojang.blaze3d.platform;

import java.util.List;

public final class Monitor {
    private List<VideoMode> modes;

    /** getModeCount */
    public int m_84953_() { return modes.size(); }

    /** getMode */
    public VideoMode m_84944_(int index) { return modes.get(index); }
}

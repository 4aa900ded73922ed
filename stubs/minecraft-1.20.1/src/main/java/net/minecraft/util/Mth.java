// Stand-in for Minecraft 1.20.1's Mth (SRG member names), written from the mod's callers.
package net.minecraft.util;

public class Mth {
    private Mth() {}

    /** lerp(delta, start, end) */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
}

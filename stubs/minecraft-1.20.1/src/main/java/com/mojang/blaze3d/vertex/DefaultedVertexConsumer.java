// Stand-in for Minecraft 1.20.1's DefaultedVertexConsumer (SRG member names), written from the mod's
// callers: holds a default colour that is written instead of per-vertex colours while set.
package com.mojang.blaze3d.vertex;

public abstract class DefaultedVertexConsumer implements VertexConsumer {
    /** defaultColorSet */
    protected boolean f_85824_;
    protected int defaultR = 255, defaultG = 255, defaultB = 255, defaultA = 255;

    protected DefaultedVertexConsumer() {}

    @Override public void m_7404_(int red, int green, int blue, int alpha) {
        defaultR = red;
        defaultG = green;
        defaultB = blue;
        defaultA = alpha;
        f_85824_ = true;
    }

    @Override public void m_141991_() { f_85824_ = false; }
}

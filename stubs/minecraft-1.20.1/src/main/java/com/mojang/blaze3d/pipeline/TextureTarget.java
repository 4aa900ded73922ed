// Stand-in for Minecraft 1.20.1's TextureTarget, written from the mod's callers (see RenderTarget).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        createBuffers(width, height);
    }
}

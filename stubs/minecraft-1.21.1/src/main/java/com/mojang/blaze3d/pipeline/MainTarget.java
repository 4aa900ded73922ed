// Stand-in for Minecraft 1.21.1's MainTarget (Mojang names): the main framebuffer the frame is drawn into.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        createBuffers(width, height);
    }
}

// Stand-in for Minecraft 1.21.1's RenderCall (Mojang names): work queued for the render thread.
package com.mojang.blaze3d.systems;

@FunctionalInterface
public interface RenderCall {
    void execute();
}

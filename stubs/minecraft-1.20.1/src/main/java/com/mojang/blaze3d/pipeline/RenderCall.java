// Stand-in for Minecraft 1.20.1's RenderCall, written from the mod's callers.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}

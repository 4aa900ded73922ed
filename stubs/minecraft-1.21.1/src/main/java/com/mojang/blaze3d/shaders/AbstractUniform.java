// Stand-in for Minecraft 1.21.1's AbstractUniform (Mojang names), written from the mod's callers: the uniform
// base whose setters do nothing (ShaderInstance.safeGetUniform returns one for unknown names).
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    public void set(int value) {
    }

    public void set(float[] values) {
    }
}

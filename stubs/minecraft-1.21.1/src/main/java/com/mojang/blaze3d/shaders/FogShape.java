// Stand-in for Minecraft 1.21.1's FogShape (Mojang names), written from the mod's callers.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

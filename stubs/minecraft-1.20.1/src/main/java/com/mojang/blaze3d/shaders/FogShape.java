// Stand-in for Minecraft 1.20.1's FogShape (SRG member names), written from the mod's callers.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0), CYLINDER(1);

    private final int index;

    FogShape(int index) { this.index = index; }

    /** getIndex */
    public int m_202324_() { return index; }
}

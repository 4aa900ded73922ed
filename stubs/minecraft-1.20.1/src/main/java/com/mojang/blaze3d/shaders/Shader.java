// Stand-in for Minecraft 1.20.1's Shader interface, written from the mod's callers.
package com.mojang.blaze3d.shaders;

public interface Shader {
    /** getId: the GL program name */
    int m_108943_();
}

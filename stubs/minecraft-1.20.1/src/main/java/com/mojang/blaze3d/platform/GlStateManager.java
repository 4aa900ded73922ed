// Stand-in for Minecraft 1.20.1's GlStateManager, written from the mod's callers: direct GL calls
// (the vanilla state cache is left out).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _activeTexture(int texture) { GL13.glActiveTexture(texture); }
    public static void _glUseProgram(int program) { GL20.glUseProgram(program); }
    public static void _glBindVertexArray(int array) { GL30.glBindVertexArray(array); }
    public static void _glBindBuffer(int target, int buffer) { GL15.glBindBuffer(target, buffer); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }
}

// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window, written from the mod's callers: a GLFW window
// with an OpenGL 3.2 core context. The constructor calls GLFW.glfwCreateWindow(IILjava/lang/CharSequence;JJ)J, the
// call GpuWindowContextMixin redirects to ask for a 4.x context.
package com.mojang.blaze3d.platform;

import com.mojang.logging.LogUtils;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public final class Window implements AutoCloseable {
    private final long window;
    private int width;
    private int height;

    public Window(int width, int height, String title) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("Could not create a GLFW window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        LogUtils.getLogger().info("Created a {}x{} window with an OpenGL {} context", width, height, GL11.glGetString(GL11.GL_VERSION));
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(window, w, h);
        this.width = w[0];
        this.height = h[0];
    }

    /** Framebuffer width in pixels. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(window);
    }

    /** Presents the frame and polls events; Minecraft.runTick calls it once per frame. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    @Override
    public void close() {
        GLFW.glfwDestroyWindow(window);
    }
}

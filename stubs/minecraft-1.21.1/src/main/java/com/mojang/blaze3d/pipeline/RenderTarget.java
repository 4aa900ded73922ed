// Stand-in for Minecraft 1.21.1's RenderTarget (Mojang names), written from the mod's callers: a framebuffer with
// a colour texture and a depth texture (depth-stencil once enableStencil() was called).
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    protected int colorTextureId;
    protected int depthBufferId;
    private boolean stencilEnabled;

    protected RenderTarget() {
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }

    /** Switches the depth attachment to depth+stencil, recreating the buffers at the current size. */
    public void enableStencil() {
        if (stencilEnabled) return;
        stencilEnabled = true;
        if (frameBufferId != 0) createBuffers(width, height);
    }

    /**
     * Unlike Minecraft's createBuffers, this stub asserts no thread, never checks framebuffer
     * completeness and leaves the new buffers uncleared.
     */
    public void createBuffers(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        depthBufferId = stencilEnabled
                ? texture(GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8)
                : texture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, stencilEnabled ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthBufferId, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
    }

    /** Makes this the framebuffer drawn into, with the viewport over it when asked. */
    public void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, width, height);
    }

    public void unbindWrite() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Copies the colour to the window's framebuffer, stretched to width x height. */
    public void blitToScreen(int width, int height) {
        // This stub copies with glBlitFramebuffer, whereas Minecraft's blitToScreen draws the
        // colour texture through its blit shader.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, this.width, this.height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void destroyBuffers() {
        if (frameBufferId != 0) GL30.glDeleteFramebuffers(frameBufferId);
        if (colorTextureId != 0) GL11.glDeleteTextures(colorTextureId);
        if (depthBufferId != 0) GL11.glDeleteTextures(depthBufferId);
        frameBufferId = colorTextureId = depthBufferId = 0;
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (java.nio.ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }
}

// Stand-in for Minecraft 1.20.1's RenderTarget (SRG member names; enableStencil is Forge's), written from
// the mod's callers. Minimal: a framebuffer with a colour texture and an optional depth(-stencil) texture,
// created with plain GL calls when {@link #createBuffers} runs on a thread with a GL context.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Owns a framebuffer with an RGBA8 colour texture and an optional depth or depth-stencil texture,
 * rebuilt by createBuffers. Unlike Minecraft's, nothing here checks the render thread, and
 * bindWrite binds at once off that thread instead of recording a render call.
 */
public abstract class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private boolean stencilEnabled;

    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    private static boolean glReady() {
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException noContext) {
            return false;
        }
    }

    /** createBuffers: (re)creates the GL objects when a GL context is current; otherwise only sizes. */
    public void createBuffers(int width, int height) {
        f_83915_ = width;
        f_83916_ = height;
        // Without a GL context this stub only stores the size, unlike Minecraft's, which goes on
        // to its GL calls.
        if (!glReady()) return;
        if (frameBufferId >= 0) m_83930_();
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            depthBufferId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthBufferId);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            if (stencilEnabled) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8, width, height, 0, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, (java.nio.ByteBuffer) null);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, depthBufferId, 0);
            } else {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthBufferId, 0);
            }
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** getDepthTextureId */
    public int m_83980_() { return depthBufferId; }

    /** bindWrite(setViewport) */
    public void m_83947_(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, f_83915_, f_83916_);
    }

    /** destroyBuffers */
    public void m_83930_() {
        if (frameBufferId < 0) return;
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (depthBufferId >= 0) GL11.glDeleteTextures(depthBufferId);
        GL11.glDeleteTextures(colorTextureId);
        GL30.glDeleteFramebuffers(frameBufferId);
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    /** Forge: gives the depth attachment a stencil part (recreates the buffers if they exist). */
    public void enableStencil() {
        if (stencilEnabled) return;
        stencilEnabled = true;
        if (frameBufferId >= 0) createBuffers(f_83915_, f_83916_);
    }
}

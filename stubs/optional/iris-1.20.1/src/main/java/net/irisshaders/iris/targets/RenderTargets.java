// Stand-in for Oculus (Iris for Forge 1.20.1)'s RenderTargets, written from the mod's IrisDepthTargetsMixin (copyPreHandDepth and
// copyPreTranslucentDepth), its reflective caller IrisDepthSync (the three fields, resizeIfNeeded) and the stand-in
// pipeline: the pack's colour target colortex0 and the copies of Minecraft's main depth texture made before
// translucents and before the hand are drawn (depthtex1, depthtex2), sized like the main target.
package net.irisshaders.iris.targets;

import java.nio.ByteBuffer;

import net.irisshaders.iris.gl.texture.DepthBufferFormat;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The pack's render targets, which follow Minecraft's main depth texture (by its depth buffer version) and size. */
public class RenderTargets {
    private int cachedDepthBufferVersion;
    private int currentDepthTexture;
    private DepthBufferFormat currentDepthFormat;
    private int cachedWidth;
    private int cachedHeight;
    private PackDirectives packDirectives = new PackDirectives();
    private final int colorFramebuffer = GL30.glGenFramebuffers();
    private final int colorTexture = GL11.glGenTextures();
    private final int noTranslucents = GL11.glGenTextures();
    private final int noHand = GL11.glGenTextures();

    public RenderTargets(int width, int height) {
        allocate(width, height);
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, colorFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
    }

    private void allocate(int width, int height) {
        cachedWidth = width;
        cachedHeight = height;
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        for (int texture : new int[]{colorTexture, noTranslucents, noHand}) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            if (texture == colorTexture) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            } else {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            }
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    /** Takes on a new main depth texture, version, size or format; true when any of them changed (the targets are then remade). */
    public boolean resizeIfNeeded(int newDepthBufferVersion, int newDepthTextureId, int newWidth, int newHeight,
                                  DepthBufferFormat newDepthFormat, PackDirectives newPackDirectives) {
        boolean changed = newDepthBufferVersion != cachedDepthBufferVersion || newDepthTextureId != currentDepthTexture
                || newWidth != cachedWidth || newHeight != cachedHeight || newDepthFormat != currentDepthFormat;
        cachedDepthBufferVersion = newDepthBufferVersion;
        currentDepthTexture = newDepthTextureId;
        currentDepthFormat = newDepthFormat;
        packDirectives = newPackDirectives;
        if (changed) {
            allocate(newWidth, newHeight);
        }
        return changed;
    }

    /** Copies the main depth before the hand is drawn (depthtex2). */
    public void copyPreHandDepth() {
        copyMainDepth(noHand);
    }

    /** Copies the main depth before translucent terrain is drawn (depthtex1). */
    public void copyPreTranslucentDepth() {
        copyMainDepth(noTranslucents);
    }

    private void copyMainDepth(int texture) {
        copy(Minecraft.m_91087_().m_91385_().frameBufferId, texture);
    }

    /** Takes the frame drawn so far (the bound draw framebuffer) into colortex0. */
    public void copyFrameToColor() {
        copy(GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), colorTexture);
    }

    private void copy(int framebuffer, int texture) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, cachedWidth, cachedHeight);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
    }

    /** Draws colortex0 onto the bound draw framebuffer. */
    public void drawColorToFrame() {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, colorFramebuffer);
        GL30.glBlitFramebuffer(0, 0, cachedWidth, cachedHeight, 0, 0, cachedWidth, cachedHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
    }
}

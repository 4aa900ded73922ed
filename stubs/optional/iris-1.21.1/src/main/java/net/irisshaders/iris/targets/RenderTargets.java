// Stand-in for Iris (1.21.1)'s RenderTargets, written from the mod's IrisDepthTargetsMixin (copyPreHandDepth and
// copyPreTranslucentDepth) and its reflective caller IrisDepthSync (the three fields, resizeIfNeeded): the pack's
// colour target and its copies of the main depth (before translucents, before the hand), sized to the main target.
package net.irisshaders.iris.targets;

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
    private int colorFramebuffer;
    private int colorTexture;
    private int depthNoTranslucents;
    private int depthNoHand;

    /** Takes on a new main depth texture, version, size or format; true when any of them changed (targets remade). */
    public boolean resizeIfNeeded(int newDepthBufferVersion, int newDepthTextureId, int newWidth, int newHeight,
                                  DepthBufferFormat newDepthFormat, PackDirectives newPackDirectives) {
        boolean changed = newDepthBufferVersion != cachedDepthBufferVersion || newDepthTextureId != currentDepthTexture
                || newWidth != cachedWidth || newHeight != cachedHeight || newDepthFormat != currentDepthFormat;
        cachedDepthBufferVersion = newDepthBufferVersion;
        currentDepthTexture = newDepthTextureId;
        cachedWidth = newWidth;
        cachedHeight = newHeight;
        currentDepthFormat = newDepthFormat;
        packDirectives = newPackDirectives;
        if (changed) {
            if (colorFramebuffer != 0) {
                GL30.glDeleteFramebuffers(colorFramebuffer);
                GL11.glDeleteTextures(new int[] {colorTexture, depthNoTranslucents, depthNoHand});
            }
            colorTexture = texture(GL11.GL_RGBA8, newWidth, newHeight);
            depthNoTranslucents = texture(newDepthFormat.getGlInternalFormat(), newWidth, newHeight);
            depthNoHand = texture(newDepthFormat.getGlInternalFormat(), newWidth, newHeight);
            int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            colorFramebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, colorFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
        }
        return changed;
    }

    /** Copies the main depth (as drawn so far) for the pack's samplers, before the hand is drawn. */
    public void copyPreHandDepth() {
        copyMainDepth(depthNoHand);
    }

    /** Copies the main depth before translucent terrain is drawn. */
    public void copyPreTranslucentDepth() {
        copyMainDepth(depthNoTranslucents);
    }

    private void copyMainDepth(int target) {
        if (target == 0) return;
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, Minecraft.getInstance().getMainRenderTarget().frameBufferId);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, cachedWidth, cachedHeight);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
    }

    public int colorFramebuffer() {
        return colorFramebuffer;
    }

    public int width() {
        return cachedWidth;
    }

    public int height() {
        return cachedHeight;
    }

    public int getDepthTexture() {
        return currentDepthTexture;
    }

    /** A texture of the internal format (colour or depth), without data. */
    public static int texture(int internalFormat, int width, int height) {
        boolean depth = internalFormat != GL11.GL_RGBA8;
        boolean stencil = internalFormat == GL30.GL_DEPTH24_STENCIL8 || internalFormat == GL30.GL_DEPTH32F_STENCIL8;
        int id = GL11.glGenTextures(), previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0,
                stencil ? GL30.GL_DEPTH_STENCIL : depth ? GL11.GL_DEPTH_COMPONENT : GL11.GL_RGBA,
                stencil ? GL30.GL_UNSIGNED_INT_24_8 : depth ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return id;
    }
}

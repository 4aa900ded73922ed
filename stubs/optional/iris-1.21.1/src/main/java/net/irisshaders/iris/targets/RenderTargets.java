// Stand-in for Iris (1.21.1)'s RenderTargets, written from the mod's IrisDepthTargetsMixin (copyPreHandDepth and
// copyPreTranslucentDepth) and its reflective caller IrisDepthSync (the three fields, resizeIfNeeded).
package net.irisshaders.iris.targets;

import net.irisshaders.iris.gl.texture.DepthBufferFormat;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

/** The pack's render targets, which follow Minecraft's main depth texture (by its depth buffer version) and size. */
public class RenderTargets {
    private int cachedDepthBufferVersion;
    private int currentDepthTexture;
    private DepthBufferFormat currentDepthFormat;
    private int cachedWidth;
    private int cachedHeight;
    private PackDirectives packDirectives;

    /** Takes on a new main depth texture, version, size or format; true when any of them changed. */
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
        return changed;
    }

    /** Iris copies the main depth before the hand is drawn, for the pack's samplers; the stand-in has none to fill. */
    public void copyPreHandDepth() {
    }

    /** Iris copies the main depth before translucent terrain is drawn; the stand-in has no pack samplers to fill. */
    public void copyPreTranslucentDepth() {
    }
}

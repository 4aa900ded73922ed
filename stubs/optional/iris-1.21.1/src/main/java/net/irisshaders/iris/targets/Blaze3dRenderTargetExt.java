// Stand-in for Iris (1.21.1)'s Blaze3dRenderTargetExt, written from the mod's callers (IrisDepthSync reads it reflectively;
// the mod's plugin checks the class file): what Iris adds to Minecraft's RenderTarget (see mixin.MixinRenderTarget).
package net.irisshaders.iris.targets;

public interface Blaze3dRenderTargetExt {
    /** Counts the (re)creations of the render target's depth buffer. */
    int iris$getDepthBufferVersion();
}

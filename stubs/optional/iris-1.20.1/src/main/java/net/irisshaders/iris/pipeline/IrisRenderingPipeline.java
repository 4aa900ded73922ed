// Stand-in for Oculus (Iris for Forge 1.20.1)'s IrisRenderingPipeline, written from the mod's IrisShadowProfileMixin (renderShadows) and its
// plugin's class-file check.
package net.irisshaders.iris.pipeline;

/** The rendering pipeline of the pack in use. */
public class IrisRenderingPipeline {
    /** Draws the pack's shadow map; the stand-in pack has no shadow pass to draw. */
    public void renderShadows() {
    }
}

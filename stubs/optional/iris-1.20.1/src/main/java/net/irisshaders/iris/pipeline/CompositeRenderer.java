// Stand-in for Oculus (Iris for Forge 1.20.1)'s CompositeRenderer, written from the mod's IrisCompositeProfileMixin (<init>, renderAll, and the
// textureStage field it reads reflectively for its label).
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;

/** One stage of a pack's full-screen passes. */
public class CompositeRenderer {
    private final String textureStage;
    private final RenderTargets renderTargets;

    public CompositeRenderer(String textureStage, RenderTargets renderTargets) {
        this.textureStage = textureStage;
        this.renderTargets = renderTargets;
    }

    /** Draws this stage's passes: the stand-in pack's one pass takes the frame drawn so far into colortex0. */
    public void renderAll() {
        renderTargets.copyFrameToColor();
    }
}

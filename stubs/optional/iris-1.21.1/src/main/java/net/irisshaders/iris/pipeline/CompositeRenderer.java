// Stand-in for Iris (1.21.1)'s CompositeRenderer, written from the mod's IrisCompositeProfileMixin (<init>, renderAll, and the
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

    /** Runs this stage's pass: the stand-in pack's passes copy the main colour into the pack's colour target. */
    public void renderAll() {
        IrisRenderingPipeline.copyColor(IrisRenderingPipeline.mainFramebuffer(), renderTargets.colorFramebuffer(), renderTargets);
    }
}

// Stand-in for Iris (1.21.1)'s FinalPassRenderer, written from the mod's IrisFinalProfileMixin (renderFinalPass).
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;

/** A pack's last full-screen pass, onto Minecraft's main target. */
public class FinalPassRenderer {
    private final RenderTargets renderTargets;

    public FinalPassRenderer(RenderTargets renderTargets) {
        this.renderTargets = renderTargets;
    }

    /** Draws the final pass: the pack's colour target back onto the main target. */
    public void renderFinalPass() {
        IrisRenderingPipeline.copyColor(renderTargets.colorFramebuffer(), IrisRenderingPipeline.mainFramebuffer(), renderTargets);
    }
}

// Stand-in for Oculus (Iris for Forge 1.20.1)'s FinalPassRenderer, written from the mod's IrisFinalProfileMixin (renderFinalPass).
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;

/** A pack's last full-screen pass, onto Minecraft's main target. */
public class FinalPassRenderer {
    private final RenderTargets renderTargets;

    public FinalPassRenderer(RenderTargets renderTargets) {
        this.renderTargets = renderTargets;
    }

    /** Draws the final pass: colortex0 back onto the frame. */
    public void renderFinalPass() {
        renderTargets.drawColorToFrame();
    }
}

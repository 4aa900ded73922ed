// Stand-in for Iris (1.21.1)'s FinalPassRenderer, written from the mod's IrisFinalProfileMixin (renderFinalPass).
package net.irisshaders.iris.pipeline;

/** A pack's last full-screen pass, onto Minecraft's main target. */
public class FinalPassRenderer {
    /** Draws the final pass; the stand-in pack has none to draw. */
    public void renderFinalPass() {
    }
}

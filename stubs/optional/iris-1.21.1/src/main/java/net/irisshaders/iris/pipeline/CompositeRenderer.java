// Stand-in for Iris (1.21.1)'s CompositeRenderer, written from the mod's IrisCompositeProfileMixin (<init>, renderAll, and the
// textureStage field it reads reflectively for its label).
package net.irisshaders.iris.pipeline;

/** One stage of a pack's full-screen passes. */
public class CompositeRenderer {
    private final String textureStage;

    public CompositeRenderer(String textureStage) {
        this.textureStage = textureStage;
    }

    /** Draws this stage's passes; the stand-in pack has none to draw. */
    public void renderAll() {
    }
}

// Stand-in for Iris (1.21.1)'s CapturedRenderingState, written from the mod's reflective caller (IrisGpuBridge): the ids of
// the entity, block entity and item being drawn, which a pack's shaders read.
package net.irisshaders.iris.uniforms;

public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    /** 0: nothing with an id is being drawn (nothing in the stand-in world sets one). */
    private int currentRenderedEntity;
    private int currentRenderedBlockEntity;
    private int currentRenderedItem;

    private CapturedRenderingState() {
    }

    public int getCurrentRenderedEntity() {
        return currentRenderedEntity;
    }

    public int getCurrentRenderedBlockEntity() {
        return currentRenderedBlockEntity;
    }

    public int getCurrentRenderedItem() {
        return currentRenderedItem;
    }
}

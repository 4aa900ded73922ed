// Stand-in for the Accelerated Rendering mod's CoreFeature (which part of the frame is being drawn), written from
// the mod's AcceleratedRenderStateMixin, which injects at the head of the six set/reset methods.
package com.github.argon4w.acceleratedrendering.core;

public final class CoreFeature {
    private static boolean renderingLevel;
    private static boolean renderingHand;
    private static boolean renderingGui;

    private CoreFeature() {
    }

    public static void setRenderingLevel() {
        renderingLevel = true;
    }

    public static void resetRenderingLevel() {
        renderingLevel = false;
    }

    public static void setRenderingHand() {
        renderingHand = true;
    }

    public static void resetRenderingHand() {
        renderingHand = false;
    }

    public static void setRenderingGui() {
        renderingGui = true;
    }

    public static void resetRenderingGui() {
        renderingGui = false;
    }

    public static boolean isRenderingLevel() {
        return renderingLevel;
    }

    public static boolean isRenderingHand() {
        return renderingHand;
    }

    public static boolean isRenderingGui() {
        return renderingGui;
    }
}

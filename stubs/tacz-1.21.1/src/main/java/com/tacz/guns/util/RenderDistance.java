// Stand-in for the gun mod's (1.21.1 build) RenderDistance: whether a model is near enough to the camera for its full-detail model.
package com.tacz.guns.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

public final class RenderDistance {
    /** In blocks. */
    private static final float HIGH_POLY_DISTANCE = 16.0F;

    private RenderDistance() {
    }

    /** The pose's origin is in camera space, so its length is the distance from the camera. */
    public static boolean inRenderHighPolyModelDistance(PoseStack poseStack) {
        Vector3f origin = poseStack.last().pose().getTranslation(new Vector3f());
        return origin.lengthSquared() <= HIGH_POLY_DISTANCE * HIGH_POLY_DISTANCE;
    }
}

// Stand-in for the gun mod's RenderDistance (whether a pose is close enough for the high-detail model), written from the mod's callers.
package com.tacz.guns.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public final class RenderDistance {
    /** Distance in blocks from the camera up to which the high-detail model is drawn. */
    public static final double HIGH_POLY_DISTANCE = 16.0;

    private RenderDistance() {
    }

    /** The pose's translation is the model's position relative to the camera. */
    public static boolean inRenderHighPolyModelDistance(PoseStack poseStack) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        double x = pose.m30(), y = pose.m31(), z = pose.m32();
        return x * x + y * y + z * z <= HIGH_POLY_DISTANCE * HIGH_POLY_DISTANCE;
    }
}

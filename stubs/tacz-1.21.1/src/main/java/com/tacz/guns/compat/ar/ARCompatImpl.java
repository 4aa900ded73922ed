// Stand-in for the gun mod's (1.21.1 build) ARCompatImpl: draws laser beams (two crossed quads along +z).
package com.tacz.guns.compat.ar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public final class ARCompatImpl {
    private ARCompatImpl() {
    }

    /** color is ARGB; light and overlay are packed as for any vertex. */
    public static void renderLaser(PoseStack poseStack, VertexConsumer consumer, float length, float width,
                                   boolean fadeOut, int color, int light, int overlay) {
        BeamRenderContext beam = new BeamRenderContext(length, width, fadeOut);
        Matrix4f pose = poseStack.last().pose();
        int farColor = beam.fadeOut() ? color & 0x00FFFFFF : color;
        float half = beam.width() / 2;
        for (int plane = 0; plane < 2; plane++) {
            float x = plane == 0 ? half : 0;
            float y = plane == 0 ? 0 : half;
            vertex(consumer, pose, -x, -y, 0, color, 0, 0, light, overlay);
            vertex(consumer, pose, x, y, 0, color, 1, 0, light, overlay);
            vertex(consumer, pose, x, y, beam.z(), farColor, 1, 1, light, overlay);
            vertex(consumer, pose, -x, -y, beam.z(), farColor, 0, 1, light, overlay);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int color,
                               float u, float v, int light, int overlay) {
        consumer.addVertex(pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30(),
                pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31(),
                pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32(),
                color, u, v, overlay, light, 0, 1, 0);
    }
}

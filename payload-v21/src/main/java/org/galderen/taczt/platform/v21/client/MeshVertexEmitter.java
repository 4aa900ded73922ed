/*
 * Writes a mesh held in parallel per-vertex arrays to a vertex consumer, applying the pose matrix
 * to each position and the pose's normal transform to each negated normal, and skipping the normal
 * transform when consecutive vertices share one.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MeshVertexEmitter {
    /**
     * One scratch vector per thread, reused by every call on that thread, so no vector is
     * allocated per vertex.
     */
    private static final ThreadLocal<Vector3f> NORMAL = ThreadLocal.withInitial(Vector3f::new);

    private MeshVertexEmitter() {
    }

    public static void emit(PoseStack.Pose pose, VertexConsumer consumer, int count, float[] x, float[] y, float[] z, float[] nx, float[] ny, float[] nz, float[] u, float[] v, int light, int overlay, float r, float g, float b, float a) {
        Matrix4f m = pose.pose();
        // JOML entry mCR is column C, row R; m30, m31 and m32 hold the translation.
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
        float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
        float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        Vector3f normal = NORMAL.get();
        // NaN never compares equal, so the first vertex always gets its normal transformed.
        float oldX = Float.NaN, oldY = Float.NaN, oldZ = Float.NaN;
        float normalX = 0.0F, normalY = 0.0F, normalZ = 0.0F;
        // Each of the ten arrays must hold at least count entries; a count of zero writes nothing.
        for (int i = 0; i < count; i++) {
            float sx = x[i], sy = y[i], sz = z[i];
            float snx = -nx[i], sny = -ny[i], snz = -nz[i];
            // Only re-transform the normal when it differs from the previous vertex's.
            if (snx != oldX || sny != oldY || snz != oldZ) {
                pose.transformNormal(snx, sny, snz, normal);
                normalX = normal.x;
                normalY = normal.y;
                normalZ = normal.z;
                oldX = snx;
                oldY = sny;
                oldZ = snz;
            }
            // Multiplies (sx, sy, sz, 1) by the pose matrix inline, so a point at the origin lands
            // at (m30, m31, m32).
            VertexEmission.vertex(consumer, sx * m00 + sy * m10 + sz * m20 + m30, sx * m01 + sy * m11 + sz * m21 + m31, sx * m02 + sy * m12 + sz * m22 + m32, r, g, b, a, u[i], v[i], overlay, light, normalX, normalY, normalZ);
        }
    }
}

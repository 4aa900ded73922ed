/*
 * Writes a batch of mesh vertices, held as parallel per-attribute arrays, to a vertex consumer in
 * one pass. Positions are transformed by the pose matrix, whose affine entries are read into
 * locals once. Normals are negated and transformed through the pose, and the previous result is
 * reused when consecutive normals match.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MeshVertexEmitter {
    /**
     * Per-thread scratch target for the normal transform, so no vector is allocated per call.
     */
    private static final ThreadLocal<Vector3f> NORMAL = ThreadLocal.withInitial(Vector3f::new);

    private MeshVertexEmitter() {
    }

    /**
     * Every array must hold at least count entries. Color, light and overlay apply to the whole
     * batch.
     */
    public static void emit(class_4587.class_4665 pose, class_4588 consumer, int count, float[] x, float[] y, float[] z,
            float[] nx, float[] ny, float[] nz, float[] u, float[] v, int light, int overlay, float r, float g, float b, float a) {
        Matrix4f m = pose.method_23761();
        float m00 = m.m00(); float m01 = m.m01(); float m02 = m.m02();
        float m10 = m.m10(); float m11 = m.m11(); float m12 = m.m12();
        float m20 = m.m20(); float m21 = m.m21(); float m22 = m.m22();
        float m30 = m.m30(); float m31 = m.m31(); float m32 = m.m32();
        Vector3f normal = NORMAL.get();
        // The NaN seeds force the first vertex to transform its normal, because NaN never compares
        // equal.
        float oldX = Float.NaN, oldY = Float.NaN, oldZ = Float.NaN, normalX = 0, normalY = 0, normalZ = 0;
        for (int i = 0; i < count; i++) {
            float sx = x[i], sy = y[i], sz = z[i];
            float snx = -nx[i], sny = -ny[i], snz = -nz[i];
            // The normal is only re-transformed when it differs from the previous vertex's.
            if (snx != oldX || sny != oldY || snz != oldZ) {
                pose.method_56820(snx, sny, snz, normal);
                normalX = normal.x; normalY = normal.y; normalZ = normal.z; oldX = snx; oldY = sny; oldZ = snz;
            }
            // The position uses m30 to m32 as the translation, which is the same as multiplying
            // the point with w equal to one.
            VertexEmission.vertex(consumer,
                    sx * m00 + sy * m10 + sz * m20 + m30,
                    sx * m01 + sy * m11 + sz * m21 + m31,
                    sx * m02 + sy * m12 + sz * m22 + m32,
                    r, g, b, a, u[i], v[i], overlay, light, normalX, normalY, normalZ);
        }
    }
}

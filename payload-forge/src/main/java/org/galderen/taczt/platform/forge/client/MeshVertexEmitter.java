package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MeshVertexEmitter {
    private MeshVertexEmitter() {
    }

    /**
     * Emits the first count entries of the mesh loader's baked parallel arrays through the pose,
     * as the 1.21.1 emitter does; every array must hold at least count elements.
     */
    public static void emit(PoseStack.Pose pose, VertexConsumer consumer, int count, float[] x, float[] y, float[] z, float[] nx, float[] ny, float[] nz, float[] u, float[] v, int light, int overlay, float r, float g, float b, float a) {
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
        float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
        float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        // NaN never equals anything, so the first vertex always triggers a normal transform.
        float oldX = Float.NaN, oldY = Float.NaN, oldZ = Float.NaN;
        float normalX = 0.0F, normalY = 0.0F, normalZ = 0.0F;
        for (int i = 0; i < count; i++) {
            float sx = x[i], sy = y[i], sz = z[i];
            // Normals are negated before transforming, as in the 1.21.1 emitter.
            float snx = -nx[i], sny = -ny[i], snz = -nz[i];
            if (snx != oldX || sny != oldY || snz != oldZ) {
                normalX = snx * n.m00() + sny * n.m10() + snz * n.m20();
                normalY = snx * n.m01() + sny * n.m11() + snz * n.m21();
                normalZ = snx * n.m02() + sny * n.m12() + snz * n.m22();
                oldX = snx;
                oldY = sny;
                oldZ = snz;
            }
            consumer.m_5954_(sx * m00 + sy * m10 + sz * m20 + m30, sx * m01 + sy * m11 + sz * m21 + m31, sx * m02 + sy * m12 + sz * m22 + m32, r, g, b, a, u[i], v[i], overlay, light, normalX, normalY, normalZ);
        }
    }
}

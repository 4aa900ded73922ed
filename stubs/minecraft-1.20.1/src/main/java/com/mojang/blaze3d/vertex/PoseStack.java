// Stand-in for Minecraft 1.20.1's PoseStack (SRG member names), written from the mod's callers: a stack
// of poses (position matrix + normal matrix) with JOML maths. PoseStackMixin redirects the two
// `new Matrix4f(Matrix4fc)` / `new Matrix3f(Matrix3fc)` calls in m_85836_ and Deque.removeLast in m_85849_.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate */
    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    /** translate */
    public void m_252880_(float x, float y, float z) { poseStack.getLast().pose.translate(x, y, z); }

    /** scale: a negative or non-uniform scale also rescales the normal matrix (and flips it when mirroring). */
    public void m_85841_(float x, float y, float z) {
        Pose pose = poseStack.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x > 0.0F) return;
            pose.normal.scale(-1.0F);
            return;
        }
        // Inverse transpose of the scale, normalised to unit determinant magnitude (keeps mirroring).
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float k = (float) (1.0D / Math.cbrt(Math.abs(ix * iy * iz)));
        pose.normal.scale(k * ix, k * iy, k * iz);
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        Pose pose = poseStack.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    /** pushPose: copies the top pose. */
    public void m_85836_() {
        Pose top = poseStack.getLast();
        poseStack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose */
    public void m_85849_() {
        poseStack.removeLast();
    }

    /** last */
    public Pose m_85850_() { return poseStack.getLast(); }

    /** clear: true when only the base pose is left */
    public boolean m_85851_() { return poseStack.size() == 1; }

    /** setIdentity */
    public void m_166856_() {
        Pose pose = poseStack.getLast();
        pose.pose.identity();
        pose.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f m_252922_() { return pose; }

        /** normal */
        public Matrix3f m_252943_() { return normal; }
    }
}

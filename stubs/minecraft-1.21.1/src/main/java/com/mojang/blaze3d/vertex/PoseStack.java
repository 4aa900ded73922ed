// Stand-in for Minecraft 1.21.1's PoseStack (Mojang names), written from the mod's callers and the mixins that
// target it: pushPose builds `new Pose(Pose)` (PoseStackMixin redirects that NEW) and popPose calls
// Deque.removeLast() (redirected too); Pose keeps a private `trustedNormals` flag (PoseNormalAccess).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poseStack.getLast().pose.translate(x, y, z);
    }

    /**
     * Uniform scales keep the normal matrix (only signs flip it); non-uniform scales apply the
     * inverse scale to it and mark the normals as needing renormalisation.
     */
    public void scale(float x, float y, float z) {
        Pose pose = poseStack.getLast();
        pose.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0.0F || y < 0.0F || z < 0.0F) {
                pose.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
            }
        } else {
            pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
            pose.trustedNormals = false;
        }
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = poseStack.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void pushPose() {
        poseStack.addLast(new Pose(poseStack.getLast()));
    }

    public void popPose() {
        poseStack.removeLast();
    }

    public Pose last() {
        return poseStack.getLast();
    }

    /** True when only the root pose is left. */
    public boolean clear() {
        return poseStack.size() == 1;
    }

    public void setIdentity() {
        Pose pose = poseStack.getLast();
        pose.pose.identity();
        pose.normal.identity();
        pose.trustedNormals = true;
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        /** False once a non-uniform scale or a general matrix made the normal matrix non-orthonormal. */
        private boolean trustedNormals = true;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** Copy constructor used by pushPose. */
        Pose(Pose source) {
            this(new Matrix4f(source.pose), new Matrix3f(source.normal));
            this.trustedNormals = source.trustedNormals;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(this);
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) {
            normal.transform(x, y, z, dest);
            return trustedNormals ? dest : dest.normalize();
        }
    }
}

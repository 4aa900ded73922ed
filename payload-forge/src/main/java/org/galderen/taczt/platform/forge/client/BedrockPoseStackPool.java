/*
 * Lends per-thread reusable pose and normal matrices inside a pooled region. enter and leave track
 * nesting depth in a thread-local State. While the depth is above zero, each borrow takes a matrix
 * from that thread's deque or allocates one, then copies the source into it, and release pushes a
 * pose's two matrices back. Outside a region, borrows return fresh copies and release does
 * nothing. clear resets the depth and the retained matrices for the calling thread only.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class BedrockPoseStackPool {
    /**
     * Cap per deque per thread; matrices released past 96 are simply not kept.
     */
    private static final int MAX_RETAINED = 96;
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private BedrockPoseStackPool() {
    }

    public static void enter() {
        State state = STATE.get();
        state.activeDepth++;
    }

    public static void leave() {
        State state = STATE.get();
        // Guards against an unmatched leave driving the depth negative, which would leave isActive
        // false after the next enter.
        if (state.activeDepth > 0) {
            state.activeDepth--;
        }
    }

    public static boolean isActive() {
        return STATE.get().activeDepth > 0;
    }

    public static void clear() {
        State state = STATE.get();
        state.activeDepth = 0;
        state.poseMatrices.clear();
        state.normalMatrices.clear();
    }

    public static Matrix4f borrowPoseMatrix(Matrix4fc source) {
        State state = STATE.get();
        if (state.activeDepth == 0) {
            return new Matrix4f(source);
        }
        Matrix4f matrix = state.poseMatrices.pollFirst();
        if (matrix == null) {
            matrix = new Matrix4f();
        }
        // The copy overwrites whatever the matrix held when it was released, so no values from its
        // earlier use carry over.
        matrix.set(source);
        return matrix;
    }

    public static Matrix3f borrowNormalMatrix(Matrix3fc source) {
        State state = STATE.get();
        if (state.activeDepth == 0) {
            return new Matrix3f(source);
        }
        Matrix3f matrix = state.normalMatrices.pollFirst();
        if (matrix == null) {
            matrix = new Matrix3f();
        }
        matrix.set(source);
        return matrix;
    }

    public static void release(PoseStack.Pose pose) {
        State state = STATE.get();
        if (state.activeDepth == 0) {
            return;
        }
        if (state.poseMatrices.size() < MAX_RETAINED) {
            // Pushed to the front, so the next pollFirst reuses the most recently released matrix.
            state.poseMatrices.offerFirst(pose.m_252922_());
        }
        if (state.normalMatrices.size() < MAX_RETAINED) {
            state.normalMatrices.offerFirst(pose.m_252943_());
        }
    }

    private static final class State {
        private int activeDepth;
        private final ArrayDeque<Matrix4f> poseMatrices = new ArrayDeque<>();
        private final ArrayDeque<Matrix3f> normalMatrices = new ArrayDeque<>();
    }
}

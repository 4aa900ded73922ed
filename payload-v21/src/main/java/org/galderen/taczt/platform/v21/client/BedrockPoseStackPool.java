/*
 * Per-thread pool that recycles the Matrix4f and Matrix3f objects of pose entries while at least
 * one enter() is open. borrow methods copy the source into a pooled matrix, or allocate one when
 * the pool is empty or no scope is active. release puts a pose's matrices back at the front, up to
 * 96 of each. Once released, a matrix can be handed out and overwritten by the next borrow.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class BedrockPoseStackPool {
    private static final int MAX_RETAINED = 96;
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private BedrockPoseStackPool() {
    }

    public static void enter() {
        State state = STATE.get();
        // Nested enter/leave pairs count up and down, so pooling stays on until the outermost
        // leave.
        state.activeDepth++;
    }

    public static void leave() {
        State state = STATE.get();
        // Extra leave calls stop at zero instead of going negative.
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

    /**
     * Outside an active scope nothing is retained. Past the 96-entry limit, the matrices are left
     * to be collected.
     */
    public static void release(PoseStack.Pose pose) {
        State state = STATE.get();
        if (state.activeDepth == 0) {
            return;
        }
        if (state.poseMatrices.size() < MAX_RETAINED) {
            state.poseMatrices.offerFirst(pose.pose());
        }
        if (state.normalMatrices.size() < MAX_RETAINED) {
            state.normalMatrices.offerFirst(pose.normal());
        }
    }

    private static final class State {
        private int activeDepth;
        private final ArrayDeque<Matrix4f> poseMatrices = new ArrayDeque<>();
        private final ArrayDeque<Matrix3f> normalMatrices = new ArrayDeque<>();
    }
}

/*
 * Keeps per-thread pools of 4x4 and 3x3 matrices that are recycled only between enter() and
 * leave(); outside that scope, borrowing allocates copies and releasing does nothing. Calls to
 * enter and leave nest through a depth counter.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.ArrayDeque;

import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class BedrockPoseStackPool {
    /**
     * Limit for each pool; released matrices beyond it are not kept.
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
        // An unmatched leave stops at zero instead of going negative.
        if (state.activeDepth > 0) state.activeDepth--;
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

    /**
     * Reuses the most recently released matrix and overwrites it with source, so a matrix from a
     * released pose must not be read afterwards.
     */
    public static Matrix4f borrowPoseMatrix(Matrix4fc source) {
        State state = STATE.get();
        if (state.activeDepth == 0) return new Matrix4f(source);
        Matrix4f matrix = state.poseMatrices.pollFirst();
        if (matrix == null) matrix = new Matrix4f();
        matrix.set(source);
        return matrix;
    }

    public static Matrix3f borrowNormalMatrix(Matrix3fc source) {
        State state = STATE.get();
        if (state.activeDepth == 0) return new Matrix3f(source);
        Matrix3f matrix = state.normalMatrices.pollFirst();
        if (matrix == null) matrix = new Matrix3f();
        matrix.set(source);
        return matrix;
    }

    /**
     * Returns both matrices of the pose to the pools, checking each pool for room separately.
     */
    public static void release(class_4587.class_4665 pose) {
        State state = STATE.get();
        if (state.activeDepth == 0) return;
        if (state.poseMatrices.size() < MAX_RETAINED) {
            state.poseMatrices.offerFirst(pose.method_23761());
        }
        if (state.normalMatrices.size() < MAX_RETAINED) {
            state.normalMatrices.offerFirst(pose.method_23762());
        }
    }

    private static final class State {
        private int activeDepth;
        private final ArrayDeque<Matrix4f> poseMatrices = new ArrayDeque<>();
        private final ArrayDeque<Matrix3f> normalMatrices = new ArrayDeque<>();
    }
}

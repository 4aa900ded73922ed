/*
 * Borrow takes a matrix of the requested size from the calling thread's free deque, or allocates
 * one, then overwrites it from the source so earlier contents never carry over. Release pushes a
 * matrix back until 96 of that size are held. Release accepts any matrix without checking it, so
 * each borrowed matrix should be released once and not used afterwards.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Bounded per-thread scratch pool for matrices borrowed by render adapters.
 */
public final class FunctionalMatrixPool {
    private static final int MAX_RETAINED = 96;
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private FunctionalMatrixPool() { }

    public static Matrix3f borrow(Matrix3fc source) {
        State state = LOCAL.get();
        Matrix3f matrix = state.matrices3.pollFirst();
        if (matrix == null) matrix = new Matrix3f();
        return matrix.set(source);
    }

    public static Matrix4f borrow(Matrix4fc source) {
        State state = LOCAL.get();
        Matrix4f matrix = state.matrices4.pollFirst();
        if (matrix == null) matrix = new Matrix4f();
        return matrix.set(source);
    }

    public static void release(Matrix3f matrix) {
        State state = LOCAL.get();
        // Once 96 are retained, an extra returned matrix is dropped.
        if (state.matrices3.size() < MAX_RETAINED) state.matrices3.offerFirst(matrix);
    }

    public static void release(Matrix4f matrix) {
        State state = LOCAL.get();
        if (state.matrices4.size() < MAX_RETAINED) state.matrices4.offerFirst(matrix);
    }

    /**
     * Removes the whole state of the calling thread, so its next borrow allocates again; other
     * threads keep their pools.
     */
    public static void clear() { LOCAL.remove(); }

    private static final class State {
        private final ArrayDeque<Matrix3f> matrices3 = new ArrayDeque<>();
        private final ArrayDeque<Matrix4f> matrices4 = new ArrayDeque<>();
    }
}

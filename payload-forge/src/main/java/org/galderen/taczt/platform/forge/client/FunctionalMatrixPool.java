/*
 * Lends reusable 3x3 and 4x4 matrices per thread. borrow takes the most recently released matrix,
 * or a new one, and copies the source into it; release returns the matrix to the current thread's
 * pool. A released matrix can be handed out by the next borrow, so callers must stop using it once
 * it is released.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Per-thread pool of transient JOML matrices to avoid allocating new ones for each use.
 */
public final class FunctionalMatrixPool {
    private static final int MAX_RETAINED = 96;
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private FunctionalMatrixPool() {
    }

    public static Matrix3f borrow(Matrix3fc source) {
        State state = LOCAL.get();
        Matrix3f matrix = state.matrices3.pollFirst();
        if (matrix == null) {
            matrix = new Matrix3f();
        }
        return matrix.set(source);
    }

    public static Matrix4f borrow(Matrix4fc source) {
        State state = LOCAL.get();
        Matrix4f matrix = state.matrices4.pollFirst();
        if (matrix == null) {
            matrix = new Matrix4f();
        }
        return matrix.set(source);
    }

    public static void release(Matrix3f matrix) {
        State state = LOCAL.get();
        // At most 96 matrices of each kind are kept, and any beyond that are left to the garbage
        // collector.
        if (state.matrices3.size() < MAX_RETAINED) {
            state.matrices3.offerFirst(matrix);
        }
    }

    public static void release(Matrix4f matrix) {
        State state = LOCAL.get();
        if (state.matrices4.size() < MAX_RETAINED) {
            state.matrices4.offerFirst(matrix);
        }
    }

    public static void clear() {
        // Drops this thread's pools entirely, so the next borrow starts from an empty state.
        LOCAL.remove();
    }

    private static final class State {
        private final ArrayDeque<Matrix3f> matrices3 = new ArrayDeque<>();
        private final ArrayDeque<Matrix4f> matrices4 = new ArrayDeque<>();
    }
}

/*
 * Memoises AcceleratedRenderingCompat.shouldAccelerate() per thread. invalidate() bumps a shared
 * epoch, so each thread recomputes on its next call.
 */
package org.galderen.taczt.platform.v21.client;

public final class AcceleratedRenderDecision {
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);
    private static volatile long epoch;

    private AcceleratedRenderDecision() {
    }

    // Each thread re-evaluates the decision once per epoch.
    public static boolean shouldAccelerate() {
        State state = LOCAL.get();
        long currentEpoch = epoch;
        if (state.epoch != currentEpoch) {
            state.epoch = currentEpoch;
            state.value = AcceleratedRenderingCompat.shouldAccelerate();
        }
        return state.value;
    }

    public static void invalidate() {
        // The field is volatile, so other threads see the new epoch on their next shouldAccelerate
        // call.
        epoch++;
    }

    public static void clear() {
        LOCAL.remove();
    }

    private static final class State {
        /**
         * Long.MIN_VALUE differs from the shared epoch's starting value of 0, so a thread's first
         * call always computes.
         */
        private long epoch = Long.MIN_VALUE;
        private boolean value;
    }
}

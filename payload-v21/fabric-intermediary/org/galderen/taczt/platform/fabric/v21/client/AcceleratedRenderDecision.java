/*
 * Memoizes the acceleration decision per thread until invalidate bumps a shared epoch. The next
 * call on each thread after that bump recomputes the decision once.
 */
package org.galderen.taczt.platform.fabric.v21.client;

public final class AcceleratedRenderDecision {
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);
    private static volatile long epoch;

    private AcceleratedRenderDecision() {
    }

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
        epoch++;
    }

    public static void clear() {
        LOCAL.remove();
    }

    private static final class State {
        /**
         * Starts below any epoch value, so the first call on a thread always computes the
         * decision.
         */
        private long epoch = Long.MIN_VALUE;
        private boolean value;
    }
}

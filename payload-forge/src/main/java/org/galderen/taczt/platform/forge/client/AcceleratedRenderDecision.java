/*
 * Caches AcceleratedRenderingCompat.shouldAccelerate per thread; invalidate bumps a shared
 * volatile epoch, and each thread recomputes once on its next call after the bump.
 */
package org.galderen.taczt.platform.forge.client;

public final class AcceleratedRenderDecision {
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);
    private static volatile long epoch;

    private AcceleratedRenderDecision() {
    }

    public static boolean shouldAccelerate() {
        State state = LOCAL.get();
        long current = epoch;
        if (state.epoch != current) {
            state.epoch = current;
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
         * Starts below the shared epoch's initial 0, so a thread's first call always computes.
         */
        private long epoch = Long.MIN_VALUE;
        private boolean value;
    }
}

/*
 * Keeps a per-thread stack of render scopes: enter pushes a scope, copying the projection when
 * culling is on globally and the scope is fixed, and leave pops it. outside multiplies the
 * innermost scope's projection by the given pose and tests an axis-aligned box against the result.
 * It reports true only when that scope culls and the box falls clearly outside. enter and leave
 * must pair on each thread; reset discards any left open.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Conservative frustum culling inside fixed render scopes.
 */
public final class FixedModelCulling {
    /**
     * The default comes from the taczt.render.frameCulling system property, or true when it is
     * absent; use affects only scopes entered afterwards.
     */
    private static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("taczt.render.frameCulling", "true"));
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private FixedModelCulling() { }

    public static void use(boolean requested) { enabled = requested; }

    public static void enter(boolean fixed, Matrix4fc projection) {
        State state = LOCAL.get();
        // The array doubles when full; for example, the fifth nested enter grows it from 4 to 8.
        // Scope objects are reused rather than reallocated.
        if (state.depth == state.scopes.length) state.scopes = Arrays.copyOf(state.scopes, state.scopes.length * 2);
        Scope scope = state.scopes[state.depth];
        if (scope == null) state.scopes[state.depth] = scope = new Scope();
        scope.enabled = enabled && fixed;
        // A disabled scope keeps a stale projection, which outside never reads.
        if (scope.enabled) scope.projection.set(projection);
        ++state.depth;
    }

    /** Leaves the innermost render scope of the current thread. */
    public static void leave() {
        State state = LOCAL.get();
        if (state.depth > 0) --state.depth;
    }

    /** Drops all open render scopes of the current thread. */
    public static void reset() { LOCAL.get().depth = 0; }

    public static boolean outside(Matrix4fc pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        State state = LOCAL.get();
        // With no open scope, nothing is culled.
        if (state.depth == 0) return false;
        Scope scope = state.scopes[state.depth - 1];
        return scope.enabled && outside(scope.projection, pose, state.combined, minX, minY, minZ, maxX, maxY, maxZ);
    }

    static boolean outside(Matrix4fc projection, Matrix4fc pose, Matrix4f combined,
                           float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // The result goes into the thread's shared combined matrix, so it holds only until the
        // next call on that thread.
        projection.mul(pose, combined);
        // Never culls on a non-finite matrix or a non-finite bound sum, which covers any NaN or
        // infinite bound and any sum that overflows.
        if (!combined.isFinite() || !Float.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) return false;
        // Small padding so that only boxes clearly outside the frustum are culled.
        float margin = 0.0001F;
        return !combined.testAab(minX - margin, minY - margin, minZ - margin,
                maxX + margin, maxY + margin, maxZ + margin);
    }

    private static final class Scope {
        final Matrix4f projection = new Matrix4f();
        boolean enabled;
    }

    private static final class State {
        Scope[] scopes = new Scope[4];
        final Matrix4f combined = new Matrix4f();
        int depth;
    }
}

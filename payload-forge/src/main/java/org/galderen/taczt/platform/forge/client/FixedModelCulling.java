/*
 * Keeps a per-thread stack of culling scopes: enter pushes one that holds a copy of the
 * projection, leave pops it, and outside tests a model's bounding box against the top scope.
 * Culling applies only inside scopes entered as fixed while the global switch is on. With no
 * scope, or a disabled one, nothing is reported as outside. Scope objects and the combined scratch
 * matrix are kept per thread and reused between calls.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Frustum culls whole models against the projection of the current scope before their vertices are dispatched.
 */
public final class FixedModelCulling {
    /**
     * This flag is shared across threads. Changing it affects only scopes entered afterwards,
     * because each scope captures it on enter.
     */
    private static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("taczt.render.frameCulling", "true"));
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private FixedModelCulling() {
    }

    public static void use(boolean requested) {
        enabled = requested;
    }

    public static void enter(boolean fixed, Matrix4fc projection) {
        State state = LOCAL.get();
        // The stack doubles when full, going from 4 to 8 to 16, and keeps its scope objects for
        // reuse.
        if (state.depth == state.scopes.length) {
            state.scopes = Arrays.copyOf(state.scopes, state.scopes.length * 2);
        }
        Scope scope = state.scopes[state.depth];
        if (scope == null) {
            scope = new Scope();
            state.scopes[state.depth] = scope;
        }
        scope.enabled = enabled && fixed;
        if (scope.enabled) {
            scope.projection.set(projection);
        }
        state.depth++;
    }

    public static void leave() {
        State state = LOCAL.get();
        // Extra leave calls stop at zero rather than going negative; reset clears a stack that was
        // left unbalanced.
        if (state.depth > 0) {
            state.depth--;
        }
    }

    public static void reset() {
        LOCAL.get().depth = 0;
    }

    public static boolean outside(
            Matrix4fc pose,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ) {
        State state = LOCAL.get();
        if (state.depth == 0) {
            return false;
        }
        Scope scope = state.scopes[state.depth - 1];
        return scope.enabled && outside(
                scope.projection,
                pose,
                state.combined,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ);
    }

    static boolean outside(
            Matrix4fc projection,
            Matrix4fc pose,
            Matrix4f combined,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ) {
        // The product is written into the caller's scratch matrix, overwriting its contents.
        projection.mul(pose, combined);
        // A non-finite matrix, or any NaN or infinite bound making the sum non-finite, means the
        // model is kept rather than culled.
        if (!combined.isFinite() || !Float.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) {
            return false;
        }
        // Widening the box by 0.0001 on each side stops a box that just touches the frustum from
        // being culled.
        float epsilon = 0.0001f;
        return !combined.testAab(minX - epsilon, minY - epsilon, minZ - epsilon,
                                 maxX + epsilon, maxY + epsilon, maxZ + epsilon);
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

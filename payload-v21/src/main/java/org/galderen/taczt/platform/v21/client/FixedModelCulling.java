/*
 * Keeps a per-thread stack of culling scopes. enter pushes a scope that is enabled only when the
 * global flag and the caller's fixed flag are both set, copying the projection into it; leave pops
 * one. outside tests a model-space box against the top scope's projection times the given pose and
 * returns true only when the box lies outside the frustum. The global flag starts from the
 * taczt.render.frameCulling system property, default true, and use changes it for scopes entered
 * afterwards.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class FixedModelCulling {
    private static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("taczt.render.frameCulling", "true"));
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);
    private FixedModelCulling() {}
    public static void use(boolean requested) { enabled = requested; }
    public static void enter(boolean fixed, Matrix4fc projection) {
        State state = LOCAL.get();
        // Doubles the array when full; Scope objects stay in their slots and are reused, so the
        // projection is copied into an existing matrix.
        if (state.depth == state.scopes.length) state.scopes = java.util.Arrays.copyOf(state.scopes, state.scopes.length * 2);
        Scope scope = state.scopes[state.depth];
        if (scope == null) state.scopes[state.depth] = scope = new Scope();
        scope.enabled = enabled && fixed;
        if (scope.enabled) scope.projection.set(projection);
        state.depth++;
    }
    /**
     * A leave at depth 0 is ignored, and reset drops every open scope at once.
     */
    public static void leave() { State state = LOCAL.get(); if (state.depth > 0) state.depth--; }
    public static void reset() { LOCAL.get().depth = 0; }
    public static boolean outside(Matrix4fc pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        State state = LOCAL.get();
        // With no open scope nothing is culled.
        if (state.depth == 0) return false;
        Scope scope = state.scopes[state.depth - 1];
        return scope.enabled && outside(scope.projection, pose, state.combined, minX, minY, minZ, maxX, maxY, maxZ);
    }
    static boolean outside(Matrix4fc projection, Matrix4fc pose, Matrix4f combined, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Writes projection times pose into the thread's scratch matrix.
        projection.mul(pose, combined);
        // A non-finite matrix or any NaN or infinite bound, which makes the sum non-finite, counts
        // as not outside, so the part is drawn.
        if (!combined.isFinite() || !Float.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) return false;
        // Growing the box by 0.0001 per side means a flat box or one touching the frustum edge
        // still counts as inside; testAab is true for a partly or fully inside box, hence the
        // negation.
        float padding = 0.0001F;
        return !combined.testAab(minX - padding, minY - padding, minZ - padding, maxX + padding, maxY + padding, maxZ + padding);
    }
    private static final class Scope { final Matrix4f projection = new Matrix4f(); boolean enabled; }
    private static final class State { Scope[] scopes = new Scope[4]; final Matrix4f combined = new Matrix4f(); int depth; }
}

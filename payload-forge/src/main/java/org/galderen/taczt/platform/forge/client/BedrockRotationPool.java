/*
 * Recycles per-thread quaternions for rotations built from Axis constants. For six specific
 * constants, borrow fills a pooled or new Quaternionf and records it in an identity map of
 * borrowed instances. release returns a quaternion to the available deque only if that map held
 * it, so unknown quaternions and second releases are ignored. Any other axis gets a fresh
 * quaternion from axis.m_252961_, which release never pools.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Quaternionf;

public final class BedrockRotationPool {
    private static final int MAX_RETAINED = 64;
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private BedrockRotationPool() {
    }

    public static Quaternionf borrow(Axis axis, float angle) {
        State state = STATE.get();
        // Only the six unit axes are pooled; any other axis falls back to a fresh quaternion.
        if (axis != Axis.f_252529_
                && axis != Axis.f_252495_
                && axis != Axis.f_252436_
                && axis != Axis.f_252392_
                && axis != Axis.f_252403_
                && axis != Axis.f_252393_) {
            return axis.m_252961_(angle);
        }
        Quaternionf rotation = state.available.pollFirst();
        if (rotation == null) {
            rotation = new Quaternionf();
        }
        // Each constant pair maps to one of rotationX, rotationY or rotationZ, the second of each
        // pair with the negated angle; these calls overwrite the whole quaternion, so nothing from
        // its previous use survives.
        if (axis == Axis.f_252529_) rotation.rotationX(angle);
        else if (axis == Axis.f_252495_) rotation.rotationX(-angle);
        else if (axis == Axis.f_252436_) rotation.rotationY(angle);
        else if (axis == Axis.f_252392_) rotation.rotationY(-angle);
        else if (axis == Axis.f_252403_) rotation.rotationZ(angle);
        else if (axis == Axis.f_252393_) rotation.rotationZ(-angle);
        state.borrowed.put(rotation, Boolean.TRUE);
        return rotation;
    }

    public static void release(Quaternionf rotation) {
        State state = STATE.get();
        if (state.borrowed.remove(rotation) != null && state.available.size() < MAX_RETAINED) {
            state.available.offerFirst(rotation);
        }
    }

    public static void clear() {
        State state = STATE.get();
        state.available.clear();
        state.borrowed.clear();
    }

    private static final class State {
        private final ArrayDeque<Quaternionf> available = new ArrayDeque<>();
        /**
         * IdentityHashMap keys by reference, since Quaternionf equality is by value and two
         * borrowed rotations with equal angles would otherwise share one entry.
         */
        private final Map<Quaternionf, Boolean> borrowed = new IdentityHashMap<>();
    }
}

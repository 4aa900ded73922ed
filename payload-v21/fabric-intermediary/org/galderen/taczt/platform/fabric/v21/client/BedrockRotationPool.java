/*
 * Hands out reusable Quaternionf rotations for six class_7833 constants, building each with a
 * single-axis rotationX, rotationY or rotationZ call. Each thread keeps its own free deque and an
 * identity set of quaternions it has lent out. Borrow and release must therefore happen on the
 * same thread, and only quaternions that borrow handed out can go back into the free deque.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_7833;

import org.joml.Quaternionf;

public final class BedrockRotationPool {
    private static final int MAX_RETAINED = 64;
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private BedrockRotationPool() {
    }

    public static Quaternionf borrow(class_7833 axis, float rad) {
        State state = STATE.get();
        // Any other class_7833 value gets a fresh quaternion from its own rotation method, which
        // is not tracked, so releasing it later does nothing.
        if (axis != class_7833.field_40714 && axis != class_7833.field_40713
                && axis != class_7833.field_40716 && axis != class_7833.field_40715
                && axis != class_7833.field_40718 && axis != class_7833.field_40717) {
            return axis.rotation(rad);
        }
        Quaternionf result = state.available.pollFirst();
        if (result == null) {
            result = new Quaternionf();
        }
        // Each pair of constants shares one axis with opposite signs; for example, field_40713
        // with rad 0.5 gives rotationX(-0.5).
        if (axis == class_7833.field_40714) result.rotationX(rad);
        else if (axis == class_7833.field_40713) result.rotationX(-rad);
        else if (axis == class_7833.field_40716) result.rotationY(rad);
        else if (axis == class_7833.field_40715) result.rotationY(-rad);
        else if (axis == class_7833.field_40718) result.rotationZ(rad);
        else if (axis == class_7833.field_40717) result.rotationZ(-rad);
        state.borrowed.put(result, Boolean.TRUE);
        return result;
    }

    public static void release(Quaternionf rotation) {
        State state = STATE.get();
        // The identity lookup makes a second release of the same object find nothing and do
        // nothing. Once 64 quaternions are retained, further returned ones are dropped.
        if (state.borrowed.remove(rotation) != null && state.available.size() < MAX_RETAINED) {
            state.available.offerFirst(rotation);
        }
    }

    public static void clear() {
        // Only the calling thread's state is cleared. Quaternions still lent out at this point are
        // not pooled when they are released later.
        State state = STATE.get();
        state.available.clear();
        state.borrowed.clear();
    }

    private static final class State {
        private final ArrayDeque<Quaternionf> available = new ArrayDeque<>();
        private final Map<Quaternionf, Boolean> borrowed = new IdentityHashMap<>();
    }
}

/*
 * Gives each nesting level of attachment rendering its own reusable pose stack, per thread.
 * Callers pair enter and leave around a scope; borrow inside it returns the stack for the current
 * depth, reset to identity. Stacks are created lazily, kept across scopes and reset again on
 * leave. clear brings the thread back to depth zero without freeing the stacks.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import net.minecraft.class_4587;

public final class AttachmentPoseStackPool {
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private AttachmentPoseStackPool() {
    }

    public static void enter() {
        LOCAL.get().depth++;
    }

    public static class_4587 borrow() {
        State state = LOCAL.get();
        // The innermost scope uses index depth - 1, so depth 1 maps to slot 0.
        int index = state.depth - 1;
        if (index < 0) {
            throw new IllegalStateException("Attachment pose stack was borrowed outside of its render scope");
        }
        // Doubles capacity until the index fits, since scopes may be entered without a borrow.
        while (index >= state.stacks.length) {
            // For index 8 with capacity 4, capacity doubles to 8, then to 16.
            class_4587[] grown = new class_4587[state.stacks.length << 1];
            System.arraycopy(state.stacks, 0, grown, 0, state.stacks.length);
            state.stacks = grown;
        }
        class_4587 stack = state.stacks[index];
        if (stack == null) {
            stack = new class_4587();
            state.stacks[index] = stack;
        }
        reset(stack);
        return stack;
    }

    public static void leave() {
        State state = LOCAL.get();
        // On underflow, depth is reset to 0 before throwing, so later scopes on this thread start
        // clean.
        int index = --state.depth;
        if (index < 0) {
            state.depth = 0;
            throw new IllegalStateException("Attachment pose stack scope underflow");
        }
        // A scope that never borrowed may have no stack at its index, or an index past the array.
        if (index < state.stacks.length && state.stacks[index] != null) {
            reset(state.stacks[index]);
        }
    }

    public static void clear() {
        State state = LOCAL.get();
        state.depth = 0;
        for (class_4587 stack : state.stacks) {
            if (stack != null) {
                reset(stack);
            }
        }
    }

    // Pops back to the root entry and resets it to identity.
    private static void reset(class_4587 stack) {
        while (!stack.method_22911()) {
            stack.method_22909();
        }
        stack.method_34426();
    }

    private static final class State {
        /**
         * Initial capacity; borrow grows it on demand.
         */
        private class_4587[] stacks = new class_4587[4];
        private int depth;
    }
}

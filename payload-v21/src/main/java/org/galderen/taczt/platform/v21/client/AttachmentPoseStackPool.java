/*
 * Lends each thread one reusable PoseStack per nesting depth of attachment rendering, so nested
 * scopes get separate stacks. Callers enter() a scope, borrow() the stack for the current depth,
 * then leave(). clear() resets the depth and every pooled stack.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.PoseStack;

public final class AttachmentPoseStackPool {
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private AttachmentPoseStackPool() {
    }

    public static void enter() {
        LOCAL.get().depth++;
    }

    public static PoseStack borrow() {
        State state = LOCAL.get();
        // Depth 1 maps to slot 0, so a borrow before any enter() fails.
        int index = state.depth - 1;
        if (index < 0) {
            throw new IllegalStateException("Attachment pose stack was borrowed outside of its render scope");
        }

        // Doubling repeats until the index fits, since several scopes may be entered without a
        // borrow.
        while (index >= state.stacks.length) {
            // For example, length 4 with index 9 grows to 8 and then 16.
            PoseStack[] grown = new PoseStack[state.stacks.length << 1];
            System.arraycopy(state.stacks, 0, grown, 0, state.stacks.length);
            state.stacks = grown;
        }

        PoseStack stack = state.stacks[index];
        if (stack == null) {
            stack = new PoseStack();
            state.stacks[index] = stack;
        }

        // Whatever the previous user pushed, the stack is handed out with only its root pose, set
        // to identity.
        reset(stack);
        return stack;
    }

    public static void leave() {
        State state = LOCAL.get();
        int index = --state.depth;
        if (index < 0) {
            // Depth is put back to zero before throwing, so later scopes start from a consistent
            // state.
            state.depth = 0;
            throw new IllegalStateException("Attachment pose stack scope underflow");
        }
        // The slot may be empty or beyond the array if this depth was never borrowed from.
        if (index < state.stacks.length && state.stacks[index] != null) {
            reset(state.stacks[index]);
        }
    }

    public static void clear() {
        State state = LOCAL.get();
        state.depth = 0;
        for (PoseStack stack : state.stacks) {
            if (stack != null) {
                reset(stack);
            }
        }
    }

    private static void reset(PoseStack stack) {
        // clear() reports whether only the base pose remains, so popping stops there and the base
        // is then made identity.
        while (!stack.clear()) {
            stack.popPose();
        }
        stack.setIdentity();
    }

    private static final class State {
        private PoseStack[] stacks = new PoseStack[4];
        private int depth;
    }
}

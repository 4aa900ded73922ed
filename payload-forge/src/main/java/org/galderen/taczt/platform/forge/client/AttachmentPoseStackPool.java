/*
 * Calls nest as enter, any number of borrow calls, then leave, all on one thread. borrow hands out
 * the stack for the innermost open scope, so repeated borrows in one scope return the same reset
 * instance, while a nested scope gets its own slot. Stacks stay allocated for reuse; clear resets
 * every one of them and the depth without freeing them.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Per-thread pool of reusable PoseStacks, one per nested render scope depth.
 * Stacks are reset to identity when borrowed and when their scope is left.
 */
public final class AttachmentPoseStackPool {
    private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

    private AttachmentPoseStackPool() {
    }

    public static void enter() {
        LOCAL.get().depth++;
    }

    public static PoseStack borrow() {
        State state = LOCAL.get();
        // Depth counts open scopes, so after two enter calls the innermost scope uses slot 1.
        int depth = state.depth - 1;
        if (depth < 0) {
            throw new IllegalStateException(
                "Attachment pose stack was borrowed outside of its render scope");
        }
        // Grows by doubling until depth fits, since several scopes may be entered without a
        // borrow.
        while (depth >= state.stacks.length) {
            PoseStack[] grown = new PoseStack[state.stacks.length << 1];
            System.arraycopy(state.stacks, 0, grown, 0, state.stacks.length);
            state.stacks = grown;
        }

        PoseStack stack = state.stacks[depth];
        if (stack == null) {
            stack = new PoseStack();
            state.stacks[depth] = stack;
        }
        reset(stack);
        return stack;
    }

    public static void leave() {
        State state = LOCAL.get();
        int depth = --state.depth;
        if (depth < 0) {
            // Depth goes back to zero before throwing, so a stray leave does not offset later
            // scopes.
            state.depth = 0;
            throw new IllegalStateException("Attachment pose stack scope underflow");
        }
        // A scope may be entered and left without a borrow, so the array may never have grown to
        // this depth.
        if (depth < state.stacks.length && state.stacks[depth] != null) {
            reset(state.stacks[depth]);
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
        while (!stack.m_85851_()) {
            stack.m_85849_();
        }
        stack.m_166856_();
    }

    private static final class State {
        private PoseStack[] stacks = new PoseStack[4];
        private int depth;
    }
}

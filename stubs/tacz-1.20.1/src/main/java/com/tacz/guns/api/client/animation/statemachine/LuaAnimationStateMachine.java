// Stand-in for the gun mod's LuaAnimationStateMachine (runs a gun's animation states from inputs), written from the mod's callers.
package com.tacz.guns.api.client.animation.statemachine;

import com.tacz.guns.client.animation.statemachine.ItemAnimationStateContext;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaAnimationStateMachine<T extends ItemAnimationStateContext> {
    private final T context;
    private final Map<String, LuaAnimationState<T>> states = new HashMap<>();
    private final ArrayDeque<String> inputs = new ArrayDeque<>();
    private LuaAnimationState<T> current;

    /** The first state is the initial one. */
    public LuaAnimationStateMachine(T context, List<LuaAnimationState<T>> states) {
        this.context = context;
        for (LuaAnimationState<T> state : states) {
            this.states.put(state.getName(), state);
        }
        this.current = states.get(0);
        this.current.enter();
    }

    public T getContext() {
        return context;
    }

    public void trigger(String input) {
        inputs.add(input);
    }

    /** Applies queued inputs, samples the current state, and leaves it once it has played through. */
    public void update() {
        for (String input; (input = inputs.poll()) != null; ) {
            move(current.transition(context, input));
        }
        current.update(context);
        if (current.isFinished()) {
            move(current.transition(context, "finished"));
        }
    }

    private void move(String next) {
        LuaAnimationState<T> state = next == null ? null : states.get(next);
        if (state != null) {
            current = state;
            current.enter();
        }
    }
}

// Stand-in for the gun mod's (1.21.1 build) LuaAnimationStateMachine: runs the current animation state on its context.
package com.tacz.guns.api.client.animation.statemachine;

public class LuaAnimationStateMachine<T> {
    private final T context;
    private LuaAnimationState<T> current;

    public LuaAnimationStateMachine(T context, LuaAnimationState<T> initial) {
        this.context = context;
        this.current = initial;
    }

    public T getContext() {
        return context;
    }

    /** Called every frame the gun is drawn. */
    public void update() {
        current.update(context);
    }

    /** Moves to the state the input leads to, if any. */
    public void trigger(String input) {
        LuaAnimationState<T> next = current.transition(context, input);
        if (next != null) {
            current = next;
        }
    }
}

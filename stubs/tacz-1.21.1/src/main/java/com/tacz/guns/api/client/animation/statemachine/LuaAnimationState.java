// Stand-in for the gun mod's (1.21.1 build) LuaAnimationState: a state of an animation state machine (the mod scripts these;
// this stand-in takes the update action as Java).
package com.tacz.guns.api.client.animation.statemachine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class LuaAnimationState<T> {
    private final Consumer<T> update;
    private final Map<String, LuaAnimationState<T>> transitions = new HashMap<>();

    public LuaAnimationState(Consumer<T> update) {
        this.update = update;
    }

    public void update(T context) {
        update.accept(context);
    }

    /** The state input leads to, or null to stay. */
    public LuaAnimationState<T> transition(T context, String input) {
        return transitions.get(input);
    }
}

// Stand-in for the gun mod's LuaAnimationState (one state of an animation state machine), written from the mod's callers.
package com.tacz.guns.api.client.animation.statemachine;

import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.client.animation.statemachine.ItemAnimationStateContext;

import java.util.Map;
import java.util.function.BiFunction;

public class LuaAnimationState<T extends ItemAnimationStateContext> {
    private final String name;
    private final ObjectAnimationChannel channel;
    /** Input name to the name of the state it leads to ("finished" is sent when the channel has played). */
    private final Map<String, String> transitions;
    /** The gun pack's script for the state (its Lua update): from the context and the time spent in the state, the time to sample. */
    private final BiFunction<T, Float, Float> script;
    private long enteredNanos;
    private float[] result;

    public LuaAnimationState(String name, ObjectAnimationChannel channel, Map<String, String> transitions, BiFunction<T, Float, Float> script) {
        this.name = name;
        this.channel = channel;
        this.transitions = transitions;
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public void enter() {
        enteredNanos = System.nanoTime();
    }

    /** Samples the channel at the time the script gives for the time spent in this state. */
    public void update(T context) {
        result = channel.getResult(script.apply(context, elapsedSeconds()));
    }

    public float[] getResult() {
        return result;
    }

    public boolean isFinished() {
        return elapsedSeconds() >= channel.getEndTime();
    }

    /** The name of the state the input leads to, or null when this state ignores it. */
    public String transition(T context, String input) {
        return transitions.get(input);
    }

    private float elapsedSeconds() {
        return (System.nanoTime() - enteredNanos) / 1.0e9F;
    }
}

// Stand-in for the gun mod's LuaAnimationState (one state of an animation state machine), written from the mod's callers.
package com.tacz.guns.api.client.animation.statemachine;

import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.client.animation.statemachine.ItemAnimationStateContext;

import java.util.Map;

public class LuaAnimationState<T extends ItemAnimationStateContext> {
    private final String name;
    private final ObjectAnimationChannel channel;
    /** Input name to the name of the state it leads to ("finished" is sent when the channel has played). */
    private final Map<String, String> transitions;
    private long enteredNanos;
    private float[] result;

    public LuaAnimationState(String name, ObjectAnimationChannel channel, Map<String, String> transitions) {
        this.name = name;
        this.channel = channel;
        this.transitions = transitions;
    }

    public String getName() {
        return name;
    }

    public void enter() {
        enteredNanos = System.nanoTime();
    }

    /** Samples the channel at the time spent in this state. */
    public void update(T context) {
        result = channel.getResult(elapsedSeconds());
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

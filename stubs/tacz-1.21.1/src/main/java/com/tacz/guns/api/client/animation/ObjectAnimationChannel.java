// Stand-in for the gun mod's (1.21.1 build) ObjectAnimationChannel: one animated property (e.g. a bone's rotation) as key frames
// over time, linearly interpolated.
package com.tacz.guns.api.client.animation;

import java.util.Arrays;

public class ObjectAnimationChannel {
    /** Key frame times in seconds, ascending. */
    private final float[] keyframeTimes;
    /** One value vector per key frame. */
    private final float[][] values;

    public ObjectAnimationChannel(float[] keyframeTimes, float[][] values) {
        this.keyframeTimes = keyframeTimes;
        this.values = values;
    }

    /** The index of the last key frame at or before time, clamped to the first key frame. */
    public int computeIndex(float time) {
        int index = Arrays.binarySearch(keyframeTimes, time);
        if (index >= 0) {
            return index;
        }
        return Math.max(0, -index - 2);
    }

    /** The value at time: interpolated between the surrounding key frames, held outside them. */
    public float[] getResult(float time) {
        int index = computeIndex(time);
        float[] from = values[index];
        if (index + 1 >= keyframeTimes.length || time <= keyframeTimes[index]) {
            return from.clone();
        }
        float[] to = values[index + 1];
        float t = (time - keyframeTimes[index]) / (keyframeTimes[index + 1] - keyframeTimes[index]);
        float[] result = new float[from.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = from[i] + (to[i] - from[i]) * t;
        }
        return result;
    }
}

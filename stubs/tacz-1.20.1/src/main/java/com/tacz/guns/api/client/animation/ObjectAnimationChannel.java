// Stand-in for the gun mod's ObjectAnimationChannel (key-framed float values interpolated over time), written from the mod's callers.
package com.tacz.guns.api.client.animation;

import java.util.Arrays;

public class ObjectAnimationChannel {
    /** Ascending key-frame times in seconds, and the values at each key frame. */
    private final float[] times;
    private final float[][] values;

    public ObjectAnimationChannel(float[] times, float[][] values) {
        if (times.length == 0 || times.length != values.length) {
            throw new IllegalArgumentException("Key frame times and values differ");
        }
        this.times = times;
        this.values = values;
    }

    public float getEndTime() {
        return times[times.length - 1];
    }

    /** The value at the given time, linearly interpolated between the surrounding key frames. */
    public float[] getResult(float time) {
        int index = computeIndex(time);
        float[] from = values[index];
        if (index >= times.length - 1 || time <= times[index]) {
            return from.clone();
        }
        float[] to = values[index + 1];
        float alpha = (time - times[index]) / (times[index + 1] - times[index]);
        float[] result = new float[from.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = from[i] + (to[i] - from[i]) * alpha;
        }
        return result;
    }

    /** Index of the last key frame at or before the time (0 before the first key frame). */
    public int computeIndex(float time) {
        int found = Arrays.binarySearch(times, time);
        if (found >= 0) {
            return found;
        }
        return Math.max(0, -found - 2);
    }
}

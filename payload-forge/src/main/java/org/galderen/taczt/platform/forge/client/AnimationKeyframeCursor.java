/*
 * Finds the keyframe interval that contains a time by trying the previous index and its two
 * neighbours before binary search; each instance keeps its own cursor.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;

/**
 * Keeps sequential animation playback O(1) without changing the binary-search result after a seek.
 */
public final class AnimationKeyframeCursor {
    private int previous;

    public int find(float[] times, float time) {
        int index = previous;
        if (!inside(times, time, index)) {
            if (inside(times, time, index + 1)) {
                index++;
            } else if (inside(times, time, index - 1)) {
                index--;
            } else {
                int found = Arrays.binarySearch(times, time);
                // A miss returns -(insertion point)-1, so -found-2 is the last key below time:
                // times {0,1,2} at 1.5 gives found -3, index 1; times before the first key clamp
                // to 0.
                index = found >= 0 ? found : Math.max(0, -found - 2);
            }
        }
        previous = index;
        return index;
    }

    /**
     * Bounds are strict, so a time equal to a key falls through to binary search, which returns
     * that key's exact index.
     */
    private static boolean inside(float[] times, float time, int index) {
        return index >= 0 && index < times.length - 1
            && times[index] < time && time < times[index + 1];
    }
}

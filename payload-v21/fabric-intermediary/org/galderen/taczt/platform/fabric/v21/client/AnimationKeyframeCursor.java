/*
 * Finds which keyframe segment contains a time, remembering the last segment found so that
 * playback moving forward or back by one segment skips the search. The times array must be sorted
 * ascending, as Arrays.binarySearch requires.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Arrays;

public final class AnimationKeyframeCursor {
    private int previous;

    // Checks the last segment and its neighbours before falling back to a binary search.
    public int find(float[] times, float time) {
        int index = previous;
        if (!inside(times, time, index)) {
            if (inside(times, time, index + 1)) {
                index++;
            } else if (inside(times, time, index - 1)) {
                index--;
            } else {
                int found = Arrays.binarySearch(times, time);
                // For times {0, 1, 2} and time 1.5 the search returns -3, giving 1. For time -1 it
                // returns -1, giving -1, clamped to 0. A time exactly on a keyframe returns that
                // keyframe's index.
                index = found >= 0 ? found : Math.max(0, -found - 2);
            }
        }
        previous = index;
        return index;
    }

    private static boolean inside(float[] times, float time, int index) {
        // Both bounds are strict, so a time equal to a keyframe is never counted as inside and
        // goes on to the binary search.
        return index >= 0 && index < times.length - 1 &&
                times[index] < time && time < times[index + 1];
    }
}

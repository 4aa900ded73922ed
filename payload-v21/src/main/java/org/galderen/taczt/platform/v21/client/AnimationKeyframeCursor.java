/*
 * Finds which keyframe segment contains a time. Each cursor remembers its last answer, so steady
 * playback usually hits on the first check.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;

public final class AnimationKeyframeCursor {
    private int previous;

    // Tries the last segment and its neighbours before a binary search.
    public int find(float[] times, float time) {
        int index = previous;
        if (!inside(times, time, index)) {
            if (inside(times, time, index + 1)) {
                index++;
            } else if (inside(times, time, index - 1)) {
                index--;
            } else {
                int found = Arrays.binarySearch(times, time);
                // Without an exact match, -found - 2 is the index before the insertion point. For
                // example, times {0,1,2} and time 1.5 give found = -3 and index 1. Times before
                // the first key clamp to 0.
                index = found >= 0 ? found : Math.max(0, -found - 2);
            }
        }

        previous = index;
        return index;
    }

    private static boolean inside(float[] times, float time, int index) {
        // Bounds are strict, so a time exactly on a keyframe falls through to the binary search.
        return index >= 0
                && index < times.length - 1
                && times[index] < time
                && time < times[index + 1];
    }
}

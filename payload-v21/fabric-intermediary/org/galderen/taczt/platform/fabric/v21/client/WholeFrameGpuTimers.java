/*
 * Measures GPU time per frame with pairs of OpenGL timestamp queries, only when
 * taczt.profile.frameGpu is set and the context supports OpenGL 3.3. begin and end bracket a frame
 * in one slot of a 128-slot ring. Each begin first drains finished pairs oldest-first into
 * SAMPLES, since results arrive frames later. reset bumps an epoch so pairs issued before it are
 * discarded rather than counted. snapshot reports the mean and percentiles in milliseconds, plus
 * dropped and pending pairs.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Arrays;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class WholeFrameGpuTimers {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.profile.frameGpu");
    private static final int SLOTS = 128;
    // Two timestamp queries per slot: frame start and frame end.
    private static final int[] QUERIES = new int[SLOTS * 2];
    private static final int[] EPOCHS = new int[SLOTS];
    private static final long[] SAMPLES = new long[120_000];
    private static boolean initialized;
    /**
     * head is the next slot to issue, tail the oldest unread slot, and open the slot waiting for
     * its end timestamp, or -1 if there is none.
     */
    private static int head, tail, pending, open = -1, epoch, count, dropped;
    private WholeFrameGpuTimers() {}

    public static void reset() {
        epoch++;
        dropped = 0;
        count = 0;
    }

    public static void begin() {
        if (!ENABLED || !GL.getCapabilities().OpenGL33) return;
        if (!initialized) {
            GL15.glGenQueries(QUERIES);
            initialized = true;
        }
        poll();
        // Polling runs before this check, so queries issued during a capture keep draining after
        // it stops.
        if (!TacztClientBenchmark.isRunning()) return;
        // When every slot is still waiting for results, the frame goes unmeasured and is only
        // counted as dropped.
        if (pending == SLOTS) {
            dropped++;
            return;
        }
        open = head;
        EPOCHS[open] = epoch;
        GL33.glQueryCounter(QUERIES[open * 2], GL33.GL_TIMESTAMP);
        head = (head + 1) % SLOTS;
        pending++;
    }

    public static void end() {
        if (open < 0) return;
        GL33.glQueryCounter(QUERIES[open * 2 + 1], GL33.GL_TIMESTAMP);
        open = -1;
    }

    private static void poll() {
        // Reads at most 32 pairs per call and never the open slot, whose end timestamp has not
        // been issued yet. Results are consumed strictly in order, so the first unavailable pair
        // stops the loop.
        for (int budget = 0; pending > 0 && budget < 32 && tail != open; budget++) {
            int end = QUERIES[tail * 2 + 1];
            if (GL15.glGetQueryObjecti(end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            long elapsed = GL33.glGetQueryObjectui64(end,
                GL15.GL_QUERY_RESULT) - GL33.glGetQueryObjectui64(QUERIES[tail * 2], GL15.GL_QUERY_RESULT);
            if (EPOCHS[tail] == epoch && elapsed >= 0L && count < SAMPLES.length) SAMPLES[count++] = elapsed;
            tail = (tail + 1) % SLOTS;
            pending--;
        }
    }

    public record Snapshot(boolean enabled, int samples, double meanMillis,
                           double p50Millis, double p95Millis, double p99Millis,
                           int dropped, int pending) {
    }

    public static Snapshot snapshot() {
        long[] sorted = Arrays.copyOf(SAMPLES, count);
        Arrays.sort(sorted);
        double total = 0.0D;
        for (long value : sorted) total += value;
        return new Snapshot(ENABLED, count, count == 0 ? 0.0D : total / count / 1_000_000.0D,
            percentile(sorted, 0.50D), percentile(sorted, 0.95D), percentile(sorted, 0.99D),
            dropped, pending);
    }

    private static double percentile(long[] values, double fraction) {
        return values.length == 0 ? 0.0D : values[Math.min(values.length - 1,
            (int) Math.ceil(values.length * fraction) - 1)] / 1_000_000.0D;
    }

    /**
     * Clearing initialized makes the next begin generate fresh query names.
     */
    public static void close() {
        if (initialized) GL15.glDeleteQueries(QUERIES);
        initialized = false;
        pending = tail = head = 0;
        open = -1;
    }
}

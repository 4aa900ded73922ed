/*
 * When a system property is set and OpenGL 3.3 is available, brackets frames with GPU timestamp
 * queries and collects their durations without waiting on results. begin() issues a start stamp
 * into the next of 128 slot pairs, and end() issues the matching end stamp. Before issuing, each
 * begin() drains up to 32 finished pairs in issue order. A result is stored only if its slot's
 * epoch equals the current one, so reset() discards queries still in flight from an earlier
 * window. Slots are issued only during a TacztClientBenchmark capture; a full ring counts a
 * dropped frame instead.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class WholeFrameGpuTimers {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.profile.frameGpu");
    private static final int SLOTS = 128;
    // Each slot holds a start and an end timestamp query
    private static final int[] QUERIES = new int[SLOTS * 2];
    /**
     * Epoch at the time each slot was issued.
     */
    private static final int[] EPOCHS = new int[SLOTS];
    /**
     * Holds up to 120,000 durations per window; later finished results are read but not stored.
     */
    private static final long[] SAMPLES = new long[120_000];
    private static boolean initialized;
    private static int head;
    private static int tail;
    private static int pending;
    /**
     * -1 means no slot is waiting for its end timestamp.
     */
    private static int open = -1;
    private static int epoch;
    private static int count;
    private static int dropped;

    private WholeFrameGpuTimers() {
    }

    public static void reset() {
        epoch++;
        count = 0;
        dropped = 0;
    }

    public static void begin() {
        if (!ENABLED || !GL.getCapabilities().OpenGL33) {
            return;
        }
        if (!initialized) {
            // Query names are created once on the first enabled begin() and deleted by close().
            GL15.glGenQueries(QUERIES);
            initialized = true;
        }
        // Polling comes before the running check, so results issued during a capture still drain
        // after it ends.
        poll();
        if (!TacztClientBenchmark.isRunning()) {
            return;
        }
        // All 128 slots are waiting for results.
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
        if (open < 0) {
            return;
        }
        GL33.glQueryCounter(QUERIES[open * 2 + 1], GL33.GL_TIMESTAMP);
        open = -1;
    }

    private static void poll() {
        // Stops at the slot whose end stamp hasn't been issued yet, and does at most 32 reads per
        // frame.
        for (int budget = 0; pending > 0 && budget < 32 && tail != open; budget++) {
            int end = QUERIES[tail * 2 + 1];
            if (GL15.glGetQueryObjecti(end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                break;
            }
            long start = GL33.glGetQueryObjectui64(QUERIES[tail * 2], GL15.GL_QUERY_RESULT);
            long value = GL33.glGetQueryObjectui64(end, GL15.GL_QUERY_RESULT) - start;
            // Results from an older epoch still free their slot but aren't stored.
            if (EPOCHS[tail] == epoch && value >= 0L && count < SAMPLES.length) {
                SAMPLES[count++] = value;
            }
            tail = (tail + 1) % SLOTS;
            pending--;
        }
    }

    public record Snapshot(boolean enabled, int samples, double meanMillis, double p50Millis,
            double p95Millis, double p99Millis, int dropped, int pending) {
    }

    public static Snapshot snapshot() {
        long[] values = Arrays.copyOf(SAMPLES, count);
        Arrays.sort(values);
        double total = 0.0;
        for (long value : values) total += value;
        // Mean and percentiles are converted from nanoseconds to milliseconds.
        return new Snapshot(ENABLED, count, count == 0 ? 0.0 : total / count / 1_000_000.0,
                percentile(values, 0.50), percentile(values, 0.95), percentile(values, 0.99),
                dropped, pending);
    }

    private static double percentile(long[] values, double fraction) {
        return values.length == 0 ? 0.0
                : values[Math.min(values.length - 1, (int) Math.ceil(values.length * fraction) - 1)] / 1_000_000.0;
    }

    public static void close() {
        if (initialized) {
            GL15.glDeleteQueries(QUERIES);
        }
        initialized = false;
        // Indices are cleared with the query names, so slots still pending are abandoned; count
        // and epoch are kept.
        head = tail = pending = 0;
        open = -1;
    }
}

/*
 * Times whole frames on the GPU with paired OpenGL timestamp queries kept in a ring of 128 slots.
 * While a benchmark runs, begin writes a start timestamp into the next free slot and end writes
 * its partner. poll reads results back later, oldest first and without waiting, so samples trail
 * their frames. reset opens a new epoch so pairs issued earlier are discarded when they finish.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** GPU timestamp queries measuring whole-frame GPU time while a benchmark runs. */
public final class WholeFrameGpuTimers {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.profile.frameGpu");
    /**
     * Capacity equals the ring size, so head can never wrap onto a pair that has not been read:
     * begin drops the frame once pending reaches capacity.
     */
    private static final int SLOTS = 128, PENDING_CAPACITY = SLOTS;
    /**
     * Two query names per slot: index slot*2 holds the start timestamp and slot*2+1 holds the end.
     */
    private static final int[] QUERIES = new int[PENDING_CAPACITY * 2];
    private static final int[] EPOCHS = new int[PENDING_CAPACITY];
    private static final long[] SAMPLES = new long[120_000];
    private static boolean initialized;
    private static int head, tail, pending, open = -1, epoch, count, dropped;

    private WholeFrameGpuTimers() {}
    /**
     * In-flight pairs are not cleared here; bumping epoch makes poll discard them when their
     * results arrive.
     */
    public static void reset() { epoch++; dropped = 0; count = 0; }
    public static void begin() {
        if (!ENABLED || !GL.getCapabilities().OpenGL33) return;
        if (!initialized) { GL15.glGenQueries(QUERIES); initialized = true; }
        // Polling happens before the running check, so pairs still in flight keep draining after a
        // run ends.
        poll();
        if (!TacztClientBenchmark.isRunning()) return;
        if (pending == PENDING_CAPACITY) { dropped++; return; }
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
        for (int budget = 0; pending > 0 && budget < 32; budget++) {
            // The open slot's end timestamp has not been written yet, so reading stops there.
            if (tail == open) break;
            int end = QUERIES[tail * 2 + 1];
            // Stops at the first unfinished pair to keep results in issue order without stalling
            // the frame; at most 32 pairs are read per call.
            if (GL15.glGetQueryObjecti(end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            long value = GL33.glGetQueryObjectui64(end, GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(QUERIES[tail * 2], GL15.GL_QUERY_RESULT);
            // Only pairs from the current epoch are kept, up to 120,000 samples; the slot is freed
            // either way.
            if (EPOCHS[tail] == epoch && value >= 0 && count < SAMPLES.length) SAMPLES[count++] = value;
            tail = (tail + 1) % SLOTS;
            pending--;
        }
    }
    public record Snapshot(boolean enabled, int samples, double meanMillis, double p50Millis,
                           double p95Millis, double p99Millis, int dropped, int pending) {}
    public static Snapshot snapshot() {
        long[] values = Arrays.copyOf(SAMPLES, count);
        Arrays.sort(values);
        double total = 0;
        for (long value : values) total += value;
        return new Snapshot(ENABLED, count, count == 0 ? 0 : total / count / 1_000_000,
                pct(values, .5), pct(values, .95), pct(values, .99), dropped, pending);
    }
    private static double pct(long[] values, double p) {
        if (values.length == 0) return 0;
        // Nearest-rank percentile: for 10 values at p = .95, ceil(9.5) - 1 = 9 selects the largest
        // value, then nanoseconds become milliseconds.
        return values[Math.min(values.length - 1, (int) Math.ceil(values.length * p) - 1)] / 1_000_000d;
    }
    public static void close() {
        if (initialized) GL15.glDeleteQueries(QUERIES);
        // Recorded samples, count and epoch survive close; only the query objects and ring
        // positions are reset.
        initialized = false; head = tail = pending = 0; open = -1;
    }
}

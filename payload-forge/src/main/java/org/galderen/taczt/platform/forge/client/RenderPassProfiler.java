/*
 * Measures labeled render passes on CPU and GPU using a ring buffer of OpenGL timestamp query
 * pairs. begin claims the head slot, records a CPU start and a start timestamp, and returns the
 * slot; end records the end timestamp and the CPU duration. poll drains finished slots from the
 * tail in order, adding CPU and GPU durations to per-label totals for the current epoch, which
 * snapshot reports. reset starts a new epoch so slots begun earlier are discarded; close deletes
 * the queries and empties the ring.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class RenderPassProfiler {
    public static final boolean ENABLED = Boolean.getBoolean("taczt.profile.passes");
    /**
     * When all 2048 slots are pending, begin counts a drop and returns -1.
     */
    private static final int SLOTS = 2048;
    // Two timestamp queries (start, end) per ring-buffer slot.
    private static final int[] queries = new int[SLOTS * 2];
    private static final int[] epochs = new int[SLOTS];
    private static final long[] starts = new long[SLOTS];
    private static final long[] cpu = new long[SLOTS];
    private static final String[] labels = new String[SLOTS];
    private static final Map<String, Totals> totals = new LinkedHashMap<>();

    private static int head;
    private static int tail;
    private static int pending;
    private static int epoch;
    private static int dropped;
    private static long previousSubmitEnd;
    private static long submissionGaps;
    private static boolean initialized;

    private RenderPassProfiler() {
    }

    public static void reset() {
        epoch++;
        totals.clear();
        dropped = 0;
        submissionGaps = 0L;
        previousSubmitEnd = 0L;
    }

    public static int begin(String label) {
        // Returns -1 when disabled, when no benchmark is running or without OpenGL 3.3; end
        // ignores -1, so callers can always pair begin with end.
        if (!ENABLED || !TacztClientBenchmark.isRunning() || !GL.getCapabilities().OpenGL33) {
            return -1;
        }
        // Queries are generated on first use, on the thread calling begin.
        if (!initialized) {
            GL15.glGenQueries(queries);
            initialized = true;
        }
        if (pending == SLOTS) {
            dropped++;
            return -1;
        }
        int slot = head;
        head = (head + 1) % SLOTS;
        pending++;
        labels[slot] = label;
        epochs[slot] = epoch;
        // -1 marks a slot as not yet ended; poll stops at such a slot.
        cpu[slot] = -1L;
        starts[slot] = System.nanoTime();
        // Adds CPU time from the previous end to this begin, e.g. an end at 1,000 ns and a begin
        // at 1,250 ns adds 250. Because begin, poll and reset clear previousSubmitEnd, only an end
        // followed directly by a begin counts, never a gap across a poll or a nested begin.
        if (previousSubmitEnd != 0L) {
            submissionGaps += Math.max(0L, starts[slot] - previousSubmitEnd);
        }
        previousSubmitEnd = 0L;
        GL33.glQueryCounter(queries[slot * 2], GL33.GL_TIMESTAMP);
        return slot;
    }

    public static void end(int slot) {
        if (slot < 0) {
            return;
        }
        GL33.glQueryCounter(queries[slot * 2 + 1], GL33.GL_TIMESTAMP);
        previousSubmitEnd = System.nanoTime();
        cpu[slot] = previousSubmitEnd - starts[slot];
    }

    public static void poll() {
        previousSubmitEnd = 0L;
        if (!initialized) {
            return;
        }
        // Drains in FIFO order, stopping at the first slot that has not ended or whose GPU result
        // is not available, and at most 512 slots per call.
        for (int budget = 0; pending > 0 && budget < 512 && cpu[tail] >= 0L
                && GL15.glGetQueryObjecti(queries[tail * 2 + 1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0;
             budget++) {
            long elapsed = GL33.glGetQueryObjectui64(queries[tail * 2 + 1], GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(queries[tail * 2], GL15.GL_QUERY_RESULT);
            // Slots from an older epoch are still consumed but not counted.
            if (epochs[tail] == epoch && elapsed >= 0L) {
                String label = labels[tail];
                // At most 128 distinct labels are kept; new labels beyond that are ignored while
                // existing ones keep accumulating.
                if (totals.size() < 128 || totals.containsKey(label)) {
                    Totals value = totals.computeIfAbsent(label, key -> new Totals());
                    value.samples++;
                    value.cpuNs += cpu[tail];
                    value.gpuNs += elapsed;
                    value.maxGpuNs = Math.max(value.maxGpuNs, elapsed);
                }
            }
            labels[tail] = null;
            tail = (tail + 1) % SLOTS;
            pending--;
        }
    }

    public static Map<String, Object> snapshot() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("enabled", ENABLED);
        result.put("dropped", dropped);
        result.put("pending", pending);
        result.put("cpuBetweenInstrumentedSubmissionsNs", submissionGaps);
        // The map is copied, but its Totals objects are the same ones that later polls keep
        // updating.
        result.put("passes", new LinkedHashMap<>(totals));
        return result;
    }

    public static void close() {
        if (initialized) {
            GL15.glDeleteQueries(queries);
        }
        initialized = false;
        pending = 0;
        tail = 0;
        head = 0;
        Arrays.fill(labels, null);
        // The reset bumps the epoch, and with initialized false the next begin generates new
        // queries.
        reset();
    }

    private static final class Totals {
        long samples;
        long cpuNs;
        long gpuNs;
        long maxGpuNs;
    }
}

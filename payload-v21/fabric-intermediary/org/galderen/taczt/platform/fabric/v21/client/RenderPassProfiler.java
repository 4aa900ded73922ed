/*
 * Times labelled render passes on both CPU and GPU while taczt.profile.passes is set, a
 * TacztClientBenchmark run is active and OpenGL 3.3 is present. begin() claims a slot in a ring of
 * 2048 entries and stamps a GL timestamp query, and end() stamps a second query and records CPU
 * time. poll() later drains finished slots in order into per-label totals, which snapshot() copies
 * out. reset() increments an epoch so that samples still in flight are dropped without waiting for
 * the GPU.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class RenderPassProfiler {
    public static final boolean ENABLED = Boolean.getBoolean("taczt.profile.passes");

    private static final int SLOTS = 2048;
    /**
     * Each slot owns two query names: the start query at slot*2 and the end query at slot*2+1.
     */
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

    /**
     * Returns the slot, or -1 when profiling is off or the ring is full; end() ignores -1. Query
     * names are generated on the first successful call.
     */
    public static int begin(String label) {
        if (!ENABLED || !TacztClientBenchmark.isRunning() || !GL.getCapabilities().OpenGL33) return -1;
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
        cpu[slot] = -1L;
        starts[slot] = System.nanoTime();
        // Adds the CPU time between the previous end() and this begin(). poll() and this method
        // both zero previousSubmitEnd, so gaps that span a poll or a nested begin are not counted.
        if (previousSubmitEnd != 0L) {
            submissionGaps += Math.max(0L, starts[slot] - previousSubmitEnd);
        }
        previousSubmitEnd = 0L;
        GL33.glQueryCounter(queries[slot * 2], GL33.GL_TIMESTAMP);
        return slot;
    }

    public static void end(int slot) {
        if (slot < 0) return;
        GL33.glQueryCounter(queries[slot * 2 + 1], GL33.GL_TIMESTAMP);
        previousSubmitEnd = System.nanoTime();
        cpu[slot] = previousSubmitEnd - starts[slot];
    }

    public static void poll() {
        previousSubmitEnd = 0L;
        if (!initialized) return;
        int budget = 0;
        // Handles at most 512 slots per call, in ring order. Draining stops at the first slot
        // whose end() has not run (cpu is -1) or whose end query is not ready, because slots
        // cannot be retired out of order.
        while (pending > 0 && budget++ < 512 && cpu[tail] >= 0L
                && GL15.glGetQueryObjecti(queries[tail * 2 + 1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
            long elapsed = GL33.glGetQueryObjectui64(queries[tail * 2 + 1], GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(queries[tail * 2], GL15.GL_QUERY_RESULT);
            // A sample from an older epoch is discarded, but its slot is still freed. New labels
            // stop being added once there are 128 distinct labels.
            if (epochs[tail] == epoch && elapsed >= 0L) {
                String label = labels[tail];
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
        result.put("passes", new LinkedHashMap<>(totals));
        return result;
    }

    /**
     * Deletes the query names and empties the ring, so a later begin() generates fresh names.
     */
    public static void close() {
        if (initialized) GL15.glDeleteQueries(queries);
        initialized = false;
        pending = tail = head = 0;
        Arrays.fill(labels, null);
        reset();
    }

    private static final class Totals {
        long samples;
        long cpuNs;
        long gpuNs;
        long maxGpuNs;
    }
}

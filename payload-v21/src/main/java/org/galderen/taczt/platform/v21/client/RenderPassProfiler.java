/*
 * Records labelled render passes in a ring of 2048 slots, each holding a pair of GL timestamp
 * queries. begin claims the slot at head and writes the start timestamp. end writes the end
 * timestamp and the CPU time between the two calls. poll retires finished slots from tail, in
 * order, into per-label totals. Recording happens only while the property is set, the client
 * benchmark runs and OpenGL 3.3 is available. reset starts a new epoch, so earlier slots are
 * retired uncounted. The state is unsynchronised and the methods issue GL calls, so callers stay
 * on the GL context thread.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Measures GPU time and CPU submission time of labelled render passes with
 * {@code GL_TIMESTAMP} queries while the client benchmark is running.
 */
public final class RenderPassProfiler {
    public static final boolean ENABLED = Boolean.getBoolean("taczt.profile.passes");

    private static final int SLOTS = 2048;
    /**
     * Two query names per slot: slot*2 holds the start timestamp and slot*2+1 the end, so slot 5
     * uses 10 and 11.
     */
    private static final int[] queries = new int[SLOTS * 2];
    private static final int[] epochs = new int[SLOTS];
    private static final long[] starts = new long[SLOTS];
    /**
     * -1 marks a slot whose end has not run yet, and poll stops there.
     */
    private static final long[] cpu = new long[SLOTS];
    private static final String[] labels = new String[SLOTS];
    private static final Map<String, Totals> totals = new LinkedHashMap<>();
    /**
     * head is the next slot to claim, tail the oldest unretired slot, and pending how many lie
     * between them.
     */
    private static int head;
    private static int tail;
    private static int pending;
    private static int epoch;
    private static int dropped;
    /**
     * Zeroed by begin and poll, so a gap is summed only from an end to the next begin with no poll
     * in between.
     */
    private static long previousSubmitEnd;
    private static long submissionGaps;
    private static boolean initialized;

    private RenderPassProfiler() {}

    public static void reset() {
        epoch++;
        totals.clear();
        dropped = 0;
        submissionGaps = 0L;
        previousSubmitEnd = 0L;
    }

    /**
     * Returns the slot to pass to end, or -1 when recording is off or the ring is full; end
     * ignores -1. The query names are generated on first use.
     */
    public static int begin(String label) {
        if (!ENABLED || !TacztClientBenchmark.isRunning()
                || !GL.getCapabilities().OpenGL33) {
            return -1;
        }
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

    /**
     * Collects finished query pairs in submission order, at most 512 per call,
     * and adds those of the current epoch to the per-label totals.
     */
    public static void poll() {
        previousSubmitEnd = 0L;
        if (!initialized) {
            return;
        }
        // Retirement stops at the first slot whose end has not run or whose end query is not
        // ready, which keeps it in order. At most 512 slots are retired per call.
        for (int budget = 0; pending > 0 && budget < 512
                && cpu[tail] >= 0L
                && GL15.glGetQueryObjecti(queries[tail * 2 + 1],
                GL15.GL_QUERY_RESULT_AVAILABLE) != 0; budget++) {
            long elapsed = GL33.glGetQueryObjectui64(queries[tail * 2 + 1],
                    GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(queries[tail * 2], GL15.GL_QUERY_RESULT);
            // Slots from an older epoch are still retired, only not counted.
            if (epochs[tail] == epoch && elapsed >= 0L) {
                String label = labels[tail];
                // The totals keep at most 128 labels, and passes with a new label beyond that are
                // left out.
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
        // The map is copied, but its Totals objects are the live ones.
        result.put("passes", new LinkedHashMap<>(totals));
        return result;
    }

    /**
     * Deletes the queries and empties the ring. It also starts a new epoch, so slots begun before
     * a later re-initialisation are not counted.
     */
    public static void close() {
        if (initialized) {
            GL15.glDeleteQueries(queries);
        }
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

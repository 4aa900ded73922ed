/*
 * Measures GPU time per stage using pairs of timestamp queries kept in a 256-slot ring. begin
 * records a start stamp and hands out a slot, and end records the matching end stamp. poll later
 * reads finished pairs in order and adds their durations to per-stage totals, which stats reports.
 * A GL context must be current for construction, for every call and for close.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class GpuStageTimers implements AutoCloseable {
    private static final int SLOTS = 256;
    public enum Stage { TRANSFORM, DRAW }

    private final int[] queries = new int[SLOTS * 2];
    private final Stage[] stages = new Stage[SLOTS];
    private final long[] totals = new long[Stage.values().length];
    private final long[] samples = new long[totals.length];
    private int head, tail, pending;
    public long dropped;

    public GpuStageTimers() {
        for (int i = 0; i < queries.length; i++) queries[i] = GL15.glGenQueries();
    }

    public int begin(Stage stage) {
        // When every slot is still waiting for results, the sample is counted as dropped and -1 is
        // returned, which end ignores.
        if (pending == SLOTS) { dropped++; return -1; }
        int slot = head;
        stages[slot] = stage;
        GL33.glQueryCounter(queries[slot * 2], GL33.GL_TIMESTAMP);
        head = (head + 1) % SLOTS;
        pending++;
        return slot;
    }

    public void end(int slot) {
        if (slot >= 0) GL33.glQueryCounter(queries[slot * 2 + 1], GL33.GL_TIMESTAMP);
    }

    public void poll() {
        // Reads at most 32 slots per call and stops at the first unfinished one, because results
        // are consumed in the order begin issued them.
        for (int checked = 0; pending > 0 && checked < 32; checked++) {
            int slot = tail, query = queries[slot * 2 + 1];
            if (GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            long start = GL33.glGetQueryObjectui64(queries[slot * 2], GL15.GL_QUERY_RESULT);
            long end = GL33.glGetQueryObjectui64(query, GL15.GL_QUERY_RESULT);
            int ordinal = stages[slot].ordinal();
            totals[ordinal] += end - start;
            samples[ordinal]++;
            tail = (tail + 1) % SLOTS;
            pending--;
        }
    }

    public String stats() {
        // Index 0 is TRANSFORM and index 1 is DRAW, following the enum order.
        return "gpuTransformNs=" + totals[0] + " gpuTransformSamples=" + samples[0]
                + " gpuDrawNs=" + totals[1] + " gpuDrawSamples=" + samples[1]
                + " gpuQueryDropped=" + dropped;
    }

    @Override public void close() { for (int query : queries) GL15.glDeleteQueries(query); }
}

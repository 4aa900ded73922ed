/*
 * Times GPU work per stage with pairs of GL timestamp queries held in a 256-slot ring. begin
 * stamps the start time and returns a slot, and end stamps the matching finish time. poll then
 * reads finished pairs in order and adds their differences to per-stage totals without blocking. A
 * current GL context is needed for construction, for every call and for close.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** Ring of preallocated start/end timestamp query pairs for per-stage GPU timing. */
public final class GpuStageTimers implements AutoCloseable {
    private static final int SLOTS = 256;
    public enum Stage { TRANSFORM, DRAW }
    private final int[] queries = new int[SLOTS * 2];
    private final Stage[] stages = new Stage[SLOTS];
    private final long[] totals = new long[Stage.values().length];
    private final long[] samples = new long[totals.length];
    private int head;
    private int tail;
    private int pending;
    public long dropped;

    public GpuStageTimers() { for (int i = 0; i < queries.length; i++) queries[i] = GL15.glGenQueries(); }

    public int begin(Stage stage) {
        // When all 256 slots are still waiting for results, the stage is counted as dropped and -1
        // is returned, which end ignores.
        if (this.pending == SLOTS) { this.dropped++; return -1; }
        int slot = this.head;
        this.stages[slot] = stage;
        GL33.glQueryCounter(this.queries[slot * 2], GL33.GL_TIMESTAMP);
        this.head = (this.head + 1) % SLOTS;
        ++this.pending;
        return slot;
    }

    public void end(int slot) {
        if (slot >= 0) GL33.glQueryCounter(this.queries[slot * 2 + 1], GL33.GL_TIMESTAMP);
    }

    public void poll() {
        // Never waits on a result; unavailable ones are read by a later poll.
        for (int budget = 0; this.pending > 0 && budget < 32; budget++) {
            int end = this.queries[this.tail * 2 + 1];
            if (GL15.glGetQueryObjecti(end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            long elapsed = GL33.glGetQueryObjectui64(end, GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(this.queries[this.tail * 2], GL15.GL_QUERY_RESULT);
            int stage = this.stages[this.tail].ordinal();
            this.totals[stage] += elapsed;
            ++this.samples[stage];
            this.tail = (this.tail + 1) % SLOTS;
            --this.pending;
        }
    }

    public String stats() {
        // Indices 0 and 1 follow the Stage order, TRANSFORM then DRAW.
        return "gpuTransformNs=" + this.totals[0] + " gpuTransformSamples=" + this.samples[0]
                + " gpuDrawNs=" + this.totals[1] + " gpuDrawSamples=" + this.samples[1]
                + " gpuQueryDropped=" + this.dropped;
    }

    @Override public void close() { for (int query : this.queries) GL15.glDeleteQueries(query); }
}

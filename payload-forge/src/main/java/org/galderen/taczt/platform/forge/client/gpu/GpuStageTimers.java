/*
 * Times GPU work for two stages using pairs of OpenGL timestamp queries kept in a ring of 256
 * slots, and adds up the elapsed nanoseconds for each stage. begin writes a start timestamp into
 * the slot at head and returns that slot, and end writes the matching end timestamp. poll then
 * reads finished slots in order from tail and adds each interval to its stage's total.
 * Construction, every query call and close need a current GL context.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class GpuStageTimers implements AutoCloseable {
    public enum Stage { TRANSFORM, DRAW }
    /**
     * Each slot owns two query names: index slot*2 holds the start and slot*2+1 holds the end.
     */
    private static final int SLOTS = 256;

    private final int[] queries = new int[SLOTS * 2];
    private final Stage[] stages = new Stage[SLOTS];
    /**
     * Both arrays are indexed by Stage ordinal, and samples counts the intervals added into each
     * total.
     */
    private final long[] totals = new long[Stage.values().length];
    private final long[] samples = new long[totals.length];
    /**
     * head is the next slot to write, tail is the oldest unread slot, and pending is the number of
     * slots between them.
     */
    private int head;
    private int tail;
    private int pending;
    public long dropped;

    public GpuStageTimers() {
        for (int i = 0; i < queries.length; ++i)
            queries[i] = GL15.glGenQueries();
    }

    public int begin(Stage stage) {
        // When all slots are unread, the call is counted in dropped and returns -1, which end
        // ignores, so an unread slot is never overwritten.
        if (pending == SLOTS) {
            ++dropped;
            return -1;
        }
        int id = head;
        stages[id] = stage;
        GL33.glQueryCounter(queries[id * 2], GL33.GL_TIMESTAMP);
        // Wraps around, so head 255 becomes 0.
        head = (head + 1) % SLOTS;
        ++pending;
        return id;
    }

    public void end(int id) {
        if (id >= 0)
            GL33.glQueryCounter(queries[id * 2 + 1], GL33.GL_TIMESTAMP);
    }

    public void poll() {
        // At most 32 slots are read per call, so a backlog is drained over several polls.
        for (int i = 0; pending > 0 && i < 32; ++i) {
            int end = queries[tail * 2 + 1];
            // Stops at the first slot whose end result is not ready and leaves it and the later
            // slots for a later poll.
            if (GL15.glGetQueryObjecti(end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            // Timestamps are in nanoseconds, so an end of 1000500 and a start of 1000000 add 500
            // to the stage total.
            long value = GL33.glGetQueryObjectui64(end, GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(queries[tail * 2], GL15.GL_QUERY_RESULT);
            int index = stages[tail].ordinal();
            totals[index] += value;
            ++samples[index];
            tail = (tail + 1) % SLOTS;
            --pending;
        }
    }

    public String stats() {
        // Indexes 0 and 1 are TRANSFORM and DRAW, in enum declaration order.
        return "gpuTransformNs=" + totals[0] + " gpuTransformSamples=" + samples[0]
                + " gpuDrawNs=" + totals[1] + " gpuDrawSamples=" + samples[1]
                + " gpuQueryDropped=" + dropped;
    }

    @Override
    public void close() {
        for (int query : queries)
            GL15.glDeleteQueries(query);
    }
}

/*
 * Keeps a rolling window of up to 65,536 render durations and turns them into a summary on demand.
 * Each duration is measured from a caller-supplied System.nanoTime() start. record() writes into a
 * ring buffer that is allocated on first use. Once the buffer is full, record() also takes the
 * overwritten sample out of the running total. snapshotAndReset() sorts a copy to read the maximum
 * and nearest-rank percentiles, then clears the counters but keeps the buffer.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;

final class RenderTimingLane {
    private static final int CAPACITY = 65_536;
    private long samples[];
    private int count;
    private int next;
    private long totalNanos;
    private long maximumNanos;

    void record(long started) {
        // A start of zero means no timing was begun, so nothing is recorded.
        if (started == 0L) {
            return;
        }
        if (samples == null) {
            samples = new long[CAPACITY];
        }
        // Clamped so a negative difference can never lower the total.
        long elapsed = Math.max(0L, System.nanoTime() - started);
        // Once full, the slot at next holds the oldest sample, and its value leaves the total
        // before being overwritten. This keeps totalNanos equal to the sum of the retained
        // samples.
        if (count == CAPACITY) {
            long discarded = samples[next];
            totalNanos -= discarded;
            samples[next] = elapsed;
            totalNanos += elapsed;
        } else {
            samples[next] = elapsed;
            count++;
            totalNanos += elapsed;
        }
        next = (next + 1) % CAPACITY;
    }

    Snapshot snapshotAndReset() {
        // Before wraparound only the first count slots are filled; after it all slots are copied,
        // and ring order doesn't matter because the copy is sorted.
        long copy[] = samples == null ? new long[0] : Arrays.copyOf(samples, count);
        Arrays.sort(copy);
        maximumNanos = count == 0 ? 0L : copy[count - 1];
        Snapshot snapshot = new Snapshot(
                count,
                totalNanos,
                maximumNanos,
                percentile(copy, 0.50),
                percentile(copy, 0.95),
                percentile(copy, 0.99));
        // The array is kept, so later records reuse it.
        count = 0;
        next = 0;
        totalNanos = 0L;
        maximumNanos = 0L;
        return snapshot;
    }

    private static double percentile(long values[], double fraction) {
        if (values.length == 0) {
            return 0.0;
        }
        // Nearest rank: 200 samples at 0.95 gives ceil(190) - 1 = index 189, and 1 sample at 0.50
        // gives index 0. The value is converted from nanoseconds to microseconds.
        int index = Math.min(values.length - 1, (int)Math.ceil(values.length * fraction) - 1);
        return values[index] / 1000.0;
    }

    record Snapshot(long renders, long totalNanos, long maximumNanos, double p50Micros, double p95Micros, double p99Micros) {
        double averageMicros() {
            return renders == 0L ? 0.0 : (totalNanos / 1000.0 / renders);
        }

        double totalMillis() {
            return totalNanos / 1_000_000.0;
        }

        double maximumMicros() {
            return maximumNanos / 1000.0;
        }
    }
}

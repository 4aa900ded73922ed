/*
 * Times individual renders against a caller-supplied System.nanoTime start and keeps the most
 * recent 65,536 durations in a lazily allocated ring with a running total. snapshotAndReset sorts
 * a copy to derive the maximum and the 50th, 95th and 99th percentiles in microseconds, then
 * empties the lane while keeping the array for reuse.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Arrays;

final class RenderTimingLane {
    private static final int CAPACITY = 65_536;
    private long[] samples;
    private int count;
    private int next;
    private long totalNanos;
    private long maximumNanos;

    void record(long started) {
        // A zero start marks a render that was never timed, so nothing is recorded.
        if (started == 0L) return;
        if (samples == null) samples = new long[CAPACITY];
        long elapsed = Math.max(0L, System.nanoTime() - started);
        // Once the ring is full, the slot at next holds the oldest sample, so its value leaves the
        // total before the new one overwrites it.
        if (count == CAPACITY) {
            totalNanos -= samples[next];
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
        long[] copy = samples == null ? new long[0] : Arrays.copyOf(samples, count);
        java.util.Arrays.sort(copy);
        maximumNanos = count == 0 ? 0L : copy[count - 1];
        Snapshot snapshot = new Snapshot(count, totalNanos, maximumNanos, percentile(copy, 0.50D),
            percentile(copy, 0.95D), percentile(copy, 0.99D));
        count = 0;
        next = 0;
        totalNanos = 0L;
        maximumNanos = 0L;
        return snapshot;
    }

    private static double percentile(long[] values, double fraction) {
        if (values.length == 0) return 0.0D;
        // Nearest-rank percentile: with 200 samples and 0.95, ceil(190) - 1 gives index 189.
        int index = Math.min(values.length - 1, (int) Math.ceil(values.length * fraction) - 1);
        return values[index] / 1000.0D;
    }

    record Snapshot(long renders, long totalNanos, long maximumNanos, double p50Micros,
                    double p95Micros, double p99Micros) {
        double averageMicros() {
            // For example, 3,000,000 ns over 1,000 renders gives 3,000 µs / 1,000 = 3 µs.
            return renders == 0L ? 0.0D : (totalNanos / 1000.0D) / renders;
        }

        double totalMillis() {
            return totalNanos / 1_000_000.0D;
        }

        double maximumMicros() {
            return maximumNanos / 1000.0D;
        }
    }
}

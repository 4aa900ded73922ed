/*
 * Collects elapsed render times, in nanoseconds, into a ring buffer of up to 65,536 samples and
 * keeps a running total. When a snapshot is taken it reports the count, total, maximum and the
 * 50th, 95th and 99th percentiles in microseconds. record takes a System.nanoTime start stamp.
 * snapshotAndReset sorts a copy of the samples and clears the counters but keeps the allocated
 * array for reuse.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;

final class RenderTimingLane
{
    private static final int CAPACITY = 65_536;
    private long[] samples;
    private int count;
    private int next;
    private long totalNanos;
    private long maximumNanos;

    void record(long started)
    {
        // A zero start stamp means no measurement was started, so nothing is recorded and the
        // buffer is not allocated.
        if (started == 0L)
        {
            return;
        }
        if (samples == null)
        {
            samples = new long[CAPACITY];
        }
        long elapsed = Math.max(0L, System.nanoTime() - started);
        // Once the buffer is full, the oldest sample at next is overwritten and its value
        // subtracted, so totalNanos stays the sum of exactly the kept samples.
        if (count == CAPACITY)
        {
            long discarded = samples[next];
            totalNanos -= discarded;
            samples[next] = elapsed;
            totalNanos += elapsed;
        }
        else
        {
            samples[next] = elapsed;
            count++;
            totalNanos += elapsed;
        }
        next = (next + 1) % CAPACITY;
    }

    Snapshot snapshotAndReset()
    {
        long[] copy = samples == null ? new long[0] : Arrays.copyOf(samples, count);
        Arrays.sort(copy);
        maximumNanos = count == 0 ? 0L : copy[count - 1];
        Snapshot snapshot = new Snapshot(count, totalNanos, maximumNanos,
                percentile(copy, 0.50),
                percentile(copy, 0.95),
                percentile(copy, 0.99));
        count = 0;
        next = 0;
        totalNanos = 0L;
        maximumNanos = 0L;
        return snapshot;
    }

    private static double percentile(long[] values, double fraction)
    {
        if (values.length == 0)
        {
            return 0.0D;
        }
        // Nearest-rank index: for 4 values and 0.50, ceil(2.0)-1 gives index 1, the second
        // smallest value.
        int index = Math.min(values.length - 1, (int) Math.ceil(values.length * fraction) - 1);
        return values[index] / 1_000.0D;
    }

    record Snapshot(long renders, long totalNanos, long maximumNanos,
                    double p50Micros, double p95Micros, double p99Micros)
    {
        double averageMicros()
        {
            return renders == 0L ? 0.0D : totalNanos / 1_000.0D / renders;
        }

        double totalMillis()
        {
            return totalNanos / 1_000_000.0D;
        }

        double maximumMicros()
        {
            return maximumNanos / 1_000.0D;
        }
    }
}

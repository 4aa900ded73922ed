/*
 * Measures wall time from beginFrame to endFrame for each render while a capture runs, keeping up
 * to 36,000 nanosecond samples in a ring buffer. The summary reports the mean, percentiles, worst
 * frame and counts above 16.67, 33.33, 50 and 100 ms. start resets the other profilers and sets a
 * deadline from the taczt.benchmark.seconds property, clamped to 5 to 120 seconds with a default
 * of 30. The first endFrame past that deadline stops the capture and stores a summary, which
 * consumeCompletedSummary hands out once.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;
import java.util.Locale;

public final class TacztClientBenchmark
{
    private static final int MAX_SAMPLES = 36_000;
    /**
     * For example, a property of 200 clamps to 120, giving 120,000,000,000 ns; the multiply by a
     * long literal keeps it from overflowing an int.
     */
    private static final long CAPTURE_NANOS =
            Math.max(5, Math.min(120, Integer.getInteger("taczt.benchmark.seconds", 30))) * 1_000_000_000L;
    private static final long[] FRAME_NANOS = new long[MAX_SAMPLES];

    private static volatile boolean running;
    private static long renderStartNanos;
    private static long deadlineNanos;
    private static volatile Summary completedSummary;
    private static int samples;
    private static int writeIndex;

    private TacztClientBenchmark()
    {
    }

    public static synchronized void start()
    {
        WholeFrameMetrics.reset();
        WholeFrameGpuTimers.reset();
        RenderPassProfiler.reset();
        running = true;
        renderStartNanos = 0L;
        samples = 0;
        writeIndex = 0;
        deadlineNanos = System.nanoTime() + CAPTURE_NANOS;
        completedSummary = null;
    }

    public static synchronized void stop()
    {
        running = false;
        renderStartNanos = 0L;
        deadlineNanos = 0L;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static boolean isProfilingActive()
    {
        // Render profiling needs both a running capture and the taczt.profile.render system
        // property set to true.
        return running && Boolean.getBoolean("taczt.profile.render");
    }

    public static void beginFrame()
    {
        if (!running)
        {
            return;
        }
        renderStartNanos = System.nanoTime();
    }

    public static void endFrame()
    {
        if (!running)
        {
            return;
        }
        long started = renderStartNanos;
        // An endFrame without a matching beginFrame, including one after start or stop cleared the
        // stamp, records nothing.
        if (started == 0L)
        {
            return;
        }
        FRAME_NANOS[writeIndex] = System.nanoTime() - started;
        // After 36,000 samples, newer frames overwrite the oldest ones and samples stays at
        // 36,000.
        writeIndex = (writeIndex + 1) % MAX_SAMPLES;
        if (samples < MAX_SAMPLES)
        {
            samples++;
        }
        renderStartNanos = 0L;
        // The deadline is checked only here, so a capture ends on the first completed frame after
        // it, never by time alone.
        if (System.nanoTime() >= deadlineNanos)
        {
            running = false;
            deadlineNanos = 0L;
            completedSummary = summary();
        }
    }

    public static Summary consumeCompletedSummary()
    {
        Summary result = completedSummary;
        // Clearing the field means each finished summary is returned once; later calls get null
        // until another capture completes.
        completedSummary = null;
        return result;
    }

    public static int captureSeconds()
    {
        return (int) (CAPTURE_NANOS / 1_000_000_000L);
    }

    public static Summary summary()
    {
        if (samples == 0)
        {
            return Summary.empty();
        }
        long[] values = new long[samples];
        if (samples < MAX_SAMPLES)
        {
            System.arraycopy(FRAME_NANOS, 0, values, 0, samples);
        }
        else
        {
            // After wrapping, the oldest sample sits at writeIndex, so copying from there to the
            // end and then from 0 restores time order.
            int tail = MAX_SAMPLES - writeIndex;
            System.arraycopy(FRAME_NANOS, writeIndex, values, 0, tail);
            System.arraycopy(FRAME_NANOS, 0, values, tail, writeIndex);
        }
        long total = 0L;
        int above16 = 0;
        int above33 = 0;
        int above50 = 0;
        int above100 = 0;
        for (long value : values)
        {
            total += value;
            // Thresholds are in nanoseconds, so 16,670,000 is 16.67 ms. The counts are cumulative,
            // meaning a frame over 33.33 ms is also counted over 16.67 ms.
            if (value > 16_670_000L)
            {
                above16++;
            }
            if (value > 33_330_000L)
            {
                above33++;
            }
            if (value > 50_000_000L)
            {
                above50++;
            }
            if (value > 100_000_000L)
            {
                above100++;
            }
        }
        Arrays.sort(values);
        return new Summary(samples,
                total / 1_000_000.0D / samples,
                percentile(values, 0.50D),
                percentile(values, 0.95D),
                percentile(values, 0.99D),
                values[values.length - 1] / 1_000_000.0D,
                above16,
                above33,
                above50,
                above100);
    }

    private static double percentile(long[] values, double percentile)
    {
        // Nearest-rank index: with 3 samples and 0.50, ceil(1.5)-1 gives index 1, the middle
        // value. summary only calls this with a non-empty array.
        int index = Math.min(values.length - 1, (int) Math.ceil(percentile * values.length) - 1);
        return values[index] / 1_000_000.0D;
    }

    public record Summary(int samples, double meanMillis, double p50Millis, double p95Millis,
                          double p99Millis, double maxMillis, int above16Millis,
                          int above33Millis, int above50Millis, int above100Millis)
    {
        /**
         * An empty capture gets all zeros, which avoids dividing by zero for the mean and indexing
         * an empty array.
         */
        private static Summary empty()
        {
            return new Summary(0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0, 0, 0, 0);
        }

        public String format()
        {
            return String.format(Locale.ROOT,
                    "%d render-tick wall-time samples (outer frame cap/present wait excluded). Average %.3fms. Median %.3fms. P95 %.3fms. P99 %.3fms. Worst frame %.3fms. Frames over 16.67ms: %d. Over 33.33ms: %d. Over 50ms: %d. Over 100ms: %d.",
                    samples, meanMillis, p50Millis, p95Millis, p99Millis, maxMillis,
                    above16Millis, above33Millis, above50Millis, above100Millis);
        }
    }
}

/*
 * Measures render-tick wall time between beginFrame() and endFrame() over a capture window. The
 * window lasts 5 to 120 seconds, 30 by default, set by a system property. Durations go into a
 * 36,000-slot ring that keeps the newest. start() also resets the whole-frame metrics, the GPU
 * timers and the pass profiler, then arms the deadline. The first endFrame() past the deadline
 * stops capture and publishes a Summary, which consumeCompletedSummary() hands out once. summary()
 * unrolls the ring oldest-first, counts slow frames and reports nearest-rank percentiles in
 * milliseconds.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;
import java.util.Locale;

public final class TacztClientBenchmark {
    private static final int MAX_SAMPLES = 36_000;
    /**
     * Clamped: a property of 2 gives 5 seconds and 300 gives 120, stored as nanoseconds.
     */
    private static final long CAPTURE_NANOS = Math.max(5, Math.min(120, Integer.getInteger("taczt.benchmark.seconds", 30))) * 1_000_000_000L;
    private static final long[] FRAME_NANOS = new long[MAX_SAMPLES];
    private static volatile boolean running;
    private static long renderStartNanos;
    private static long deadlineNanos;
    private static volatile Summary completedSummary;
    private static int samples;
    private static int writeIndex;

    private TacztClientBenchmark() {
    }

    public static synchronized void start() {
        WholeFrameMetrics.reset();
        WholeFrameGpuTimers.reset();
        RenderPassProfiler.reset();
        running = true;
        // Clearing this drops a frame begun before start(), so that frame isn't counted.
        renderStartNanos = 0L;
        samples = 0;
        writeIndex = 0;
        // The deadline counts from start(), not from the first captured frame.
        deadlineNanos = System.nanoTime() + CAPTURE_NANOS;
        completedSummary = null;
    }

    public static synchronized void stop() {
        running = false;
        renderStartNanos = 0L;
        // stop() publishes no summary; only the deadline path in endFrame() does.
        deadlineNanos = 0L;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isProfilingActive() {
        // Profiling needs both an active capture and the render-profile property.
        return running && Boolean.getBoolean("taczt.profile.render");
    }

    public static void beginFrame() {
        if (!running) {
            return;
        }
        renderStartNanos = System.nanoTime();
    }

    public static void endFrame() {
        if (!running) {
            return;
        }
        long started = renderStartNanos;
        // Zero means no beginFrame() since the last endFrame(), start() or stop(), so an unmatched
        // end records nothing.
        if (started == 0L) {
            return;
        }
        long elapsed = System.nanoTime() - started;
        FRAME_NANOS[writeIndex] = elapsed;
        // After 36,000 writes, writeIndex always points at the oldest sample, which the next write
        // replaces.
        writeIndex = (writeIndex + 1) % MAX_SAMPLES;
        if (samples < MAX_SAMPLES) {
            samples++;
        }
        // Cleared so each beginFrame() pairs with at most one endFrame().
        renderStartNanos = 0L;
        // The deadline is checked only at frame end, so capture can overrun it by up to one frame.
        if (System.nanoTime() >= deadlineNanos) {
            running = false;
            deadlineNanos = 0L;
            completedSummary = summary();
        }
    }

    /**
     * Returns null if no capture has finished or its summary was already taken.
     */
    public static Summary consumeCompletedSummary() {
        Summary summary = completedSummary;
        completedSummary = null;
        return summary;
    }

    public static int captureSeconds() {
        return (int)(CAPTURE_NANOS / 1_000_000_000L);
    }

    public static Summary summary() {
        if (samples == 0) {
            return Summary.empty();
        }
        long[] values = new long[samples];
        if (samples < MAX_SAMPLES) {
            System.arraycopy(FRAME_NANOS, 0, values, 0, samples);
        } else {
            // When full, the oldest data starts at writeIndex. With writeIndex 100, 35,900 values
            // are copied from slot 100 onward, then slots 0 to 99.
            int oldest = MAX_SAMPLES - writeIndex;
            System.arraycopy(FRAME_NANOS, writeIndex, values, 0, oldest);
            System.arraycopy(FRAME_NANOS, 0, values, oldest, writeIndex);
        }
        long total = 0L;
        int above16 = 0;
        int above33 = 0;
        int above50 = 0;
        int above100 = 0;
        for (long value : values) {
            total += value;
            // Thresholds are in nanoseconds, and a frame counts in every bucket it exceeds, so
            // above16 >= above33 >= above50 >= above100.
            above16 += value > 16_670_000L ? 1 : 0;
            above33 += value > 33_330_000L ? 1 : 0;
            above50 += value > 50_000_000L ? 1 : 0;
            above100 += value > 100_000_000L ? 1 : 0;
        }
        // Sorted after summing; the mean doesn't depend on order, and the maximum becomes the last
        // element.
        java.util.Arrays.sort(values);
        return new Summary(
                samples,
                total / 1_000_000.0 / samples,
                percentile(values, 0.50),
                percentile(values, 0.95),
                percentile(values, 0.99),
                values[values.length - 1] / 1_000_000.0,
                above16,
                above33,
                above50,
                above100);
    }

    private static double percentile(long[] values, double percentile) {
        // samples is at least 1 here, so the index is never negative. For example, 30 samples at
        // 0.99 gives ceil(29.7) - 1 = 29, the worst frame.
        int index = Math.min(values.length - 1, (int)Math.ceil(percentile * values.length) - 1);
        return values[index] / 1_000_000.0;
    }

    public record Summary(
            int samples,
            double meanMillis,
            double p50Millis,
            double p95Millis,
            double p99Millis,
            double maxMillis,
            int above16Millis,
            int above33Millis,
            int above50Millis,
            int above100Millis) {

        private static Summary empty() {
            return new Summary(0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0);
        }

        public String format() {
            return String.format(
                    Locale.ROOT,
                    "%d render-tick wall-time samples (outer frame cap/present wait excluded). Average %.3fms. Median %.3fms. P95 %.3fms. P99 %.3fms. Worst frame %.3fms. Frames over 16.67ms: %d. Over 33.33ms: %d. Over 50ms: %d. Over 100ms: %d.",
                    samples,
                    meanMillis,
                    p50Millis,
                    p95Millis,
                    p99Millis,
                    maxMillis,
                    above16Millis,
                    above33Millis,
                    above50Millis,
                    above100Millis);
        }
    }
}

/*
 * Collects render-thread frame intervals and render-thread CPU time during a benchmark, plus
 * garbage collection and JIT compilation activity since the last reset. reset records baselines at
 * the start of a run. boundary, called once per frame on the render thread, stores the wall-clock
 * gap since the previous call and the thread's CPU time. snapshot sorts a copy of the intervals
 * for nearest-rank percentiles, and report formats them for the benchmark log.
 */
package org.galderen.taczt.platform.forge.client;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Locale;

/** Render-thread frame time percentiles and CPU time collected while a benchmark runs. */
public final class WholeFrameMetrics {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    /**
     * Holds at most 120,000 intervals; after that, frames are not stored but the CPU end time
     * still advances.
     */
    private static final long[] FRAMES = new long[120_000];
    private static int count;
    private static long previous, cpuStart, cpuEnd;
    private static long gcCountStart, gcMillisStart, compilationStart;

    private WholeFrameMetrics() {}

    public static void reset() {
        // A zero cpuStart means no baseline yet; the next boundary during a run captures it.
        count = 0; previous = 0; cpuStart = 0; cpuEnd = 0;
        gcCountStart = gcCount();
        gcMillisStart = gcMillis();
        compilationStart = compilationMillis();
    }

    private static long gcCount() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(bean -> Math.max(0, bean.getCollectionCount())).sum();
    }

    private static long gcMillis() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(bean -> Math.max(0, bean.getCollectionTime())).sum();
    }

    private static long compilationMillis() {
        var bean = ManagementFactory.getCompilationMXBean();
        // Yields 0 when the JVM has no compilation bean or does not support timing, so
        // compilerMillis then reads 0.
        return bean != null && bean.isCompilationTimeMonitoringSupported()
                ? bean.getTotalCompilationTime() : 0L;
    }

    public record RuntimeActivity(long gcCollections, long gcMillis,
            long compilerMillis, long heapUsedBytes) {}

    public static RuntimeActivity runtimeActivity() {
        // GC and compiler figures are deltas since reset; heapUsedBytes is the current heap usage,
        // not a delta.
        return new RuntimeActivity(gcCount() - gcCountStart,
                gcMillis() - gcMillisStart,
                compilationMillis() - compilationStart,
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
    }

    public static void boundary() {
        if (!TacztClientBenchmark.isRunning()) {
            // Clearing previous means the idle gap before the next run is never recorded as a
            // frame.
            previous = 0;
            return;
        }
        long now = System.nanoTime();
        // The first call of a run only sets previous, so N calls yield N - 1 intervals.
        if (previous != 0 && count < FRAMES.length) FRAMES[count++] = now - previous;
        previous = now;
        if (THREADS.isCurrentThreadCpuTimeSupported()) {
            // Thread CPU timing is switched on at first use if the JVM supports it but has it off.
            if (!THREADS.isThreadCpuTimeEnabled()) THREADS.setThreadCpuTimeEnabled(true);
            cpuEnd = THREADS.getCurrentThreadCpuTime();
            // cpuStart is taken at the first boundary of a run, so CPU time spans from that frame
            // to the latest boundary.
            if (cpuStart == 0) cpuStart = cpuEnd;
        }
    }

    public static String report() {
        Snapshot value = snapshot();
        return String.format(Locale.ROOT,
                "wholeFrames=%d P50=%.3fms P95=%.3fms P99=%.3fms renderThreadCPU=%.3fms",
                value.samples, value.p50Millis, value.p95Millis, value.p99Millis,
                value.renderThreadCpuMillis);
    }

    public record Snapshot(int samples, double p50Millis, double p95Millis, double p99Millis,
                           double renderThreadCpuMillis, double cpuMillisPerFrame) {}

    public static Snapshot snapshot() {
        long[] values = Arrays.copyOf(FRAMES, count);
        Arrays.sort(values);
        // For example, a CPU delta of 1,500,000,000 ns is 1500 ms, and over 3000 frames gives 0.5
        // ms per frame.
        double cpu = (cpuEnd - cpuStart) / 1_000_000.0;
        return new Snapshot(count, percentile(values, .5), percentile(values, .95),
                percentile(values, .99), cpu, count == 0 ? 0 : cpu / count);
    }

    private static double percentile(long[] values, double p) {
        // Nearest rank: with 4 values and p = .5, ceil(2.0) - 1 = 1 selects the second smallest.
        return values.length == 0 ? 0 : values[Math.min(values.length - 1,
                (int) Math.ceil(values.length * p) - 1)] / 1_000_000.0;
    }
}

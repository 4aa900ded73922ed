/*
 * Measures whole-frame intervals and render-thread CPU time during a TacztClientBenchmark capture,
 * and reports JVM activity since the last reset. boundary() runs once per frame: it stores the
 * time since the previous boundary and records the first and latest thread CPU readings. The
 * difference between those readings covers the same span as the stored intervals. reset() clears
 * the counters and records baselines for GC count, GC time and JIT time, which runtimeActivity()
 * subtracts. snapshot() sorts a copy for nearest-rank percentiles in milliseconds and divides CPU
 * time by the number of intervals.
 */
package org.galderen.taczt.platform.v21.client;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Locale;

public final class WholeFrameMetrics {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    /**
     * Only the first 120,000 intervals of a window are stored.
     */
    private static final long[] FRAMES = new long[120_000];
    private static int count;
    private static long previous;
    private static long cpuStart;
    private static long cpuEnd;
    private static long gcCountStart;
    private static long gcMillisStart;
    private static long compilationStart;

    private WholeFrameMetrics() {
    }

    public static void reset() {
        count = 0;
        previous = 0L;
        cpuStart = 0L;
        cpuEnd = 0L;
        gcCountStart = gcCount();
        gcMillisStart = gcMillis();
        compilationStart = compilationMillis();
    }

    private static long gcCount() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(bean -> Math.max(0L, bean.getCollectionCount())).sum();
    }

    private static long gcMillis() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(bean -> Math.max(0L, bean.getCollectionTime())).sum();
    }

    private static long compilationMillis() {
        CompilationMXBean bean = ManagementFactory.getCompilationMXBean();
        // Reads 0 when there is no JIT or compile timing isn't supported, so compilerMillis is
        // then 0.
        return bean == null || !bean.isCompilationTimeMonitoringSupported() ? 0L : bean.getTotalCompilationTime();
    }

    public record RuntimeActivity(long gcCollections, long gcMillis, long compilerMillis, long heapUsedBytes) {
    }

    /**
     * JVM-wide GC and compiler activity since the current metric window began,
     * plus the current heap use. These values are cumulative, not renderer costs.
     */
    public static RuntimeActivity runtimeActivity() {
        return new RuntimeActivity(
                gcCount() - gcCountStart,
                gcMillis() - gcMillisStart,
                compilationMillis() - compilationStart,
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
    }

    public static void boundary() {
        // Outside a capture, previous is cleared so the next capture's first interval isn't
        // measured from a stale boundary.
        if (!TacztClientBenchmark.isRunning()) {
            previous = 0L;
            return;
        }
        long now = System.nanoTime();
        // The first boundary only sets previous, so N boundaries give N - 1 intervals.
        if (previous != 0L && count < FRAMES.length) {
            FRAMES[count++] = now - previous;
        }
        previous = now;
        if (THREADS.isCurrentThreadCpuTimeSupported()) {
            // Thread CPU timing is switched on when first needed; the setting applies to the whole
            // JVM.
            if (!THREADS.isThreadCpuTimeEnabled()) {
                THREADS.setThreadCpuTimeEnabled(true);
            }
            cpuEnd = THREADS.getCurrentThreadCpuTime();
            // Zero after reset(), so the first boundary of a window sets the starting CPU reading.
            if (cpuStart == 0L) {
                cpuStart = cpuEnd;
            }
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
            double renderThreadCpuMillis, double cpuMillisPerFrame) {
    }

    public static Snapshot snapshot() {
        long[] values = Arrays.copyOf(FRAMES, count);
        Arrays.sort(values);
        // Covers first to latest boundary; with 3 boundaries, 2 intervals are stored and per-frame
        // CPU is cpu / 2.
        double cpu = (cpuEnd - cpuStart) / 1_000_000D;
        return new Snapshot(count, percentile(values, 0.50), percentile(values, 0.95),
                percentile(values, 0.99), cpu, count == 0 ? 0.0 : cpu / count);
    }

    private static double percentile(long[] values, double p) {
        // Nearest rank: 1,000 frames at 0.95 gives ceil(950) - 1 = index 949.
        return values.length == 0 ? 0.0
                : values[Math.min(values.length - 1, (int) Math.ceil(values.length * p) - 1)] / 1_000_000D;
    }
}

/*
 * Records whole-frame intervals and render-thread CPU time while the client benchmark runs, and
 * reports JVM activity since the last reset. boundary is called once per frame. It puts the gap
 * between consecutive calls into a fixed array and samples the calling thread's CPU clock, so
 * snapshot can report CPU time between the first and the latest boundary. reset captures the
 * garbage-collection and JIT compile baselines that runtimeActivity subtracts.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Locale;

public final class WholeFrameMetrics {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private static final long[] FRAMES = new long[120_000];
    private static int count;
    private static long previous, cpuStart, cpuEnd;
    private static long gcCountStart, gcMillisStart, compilationStart;

    private WholeFrameMetrics() {}

    public static void reset() {
        count = 0;
        previous = 0L;
        cpuStart = cpuEnd = 0L;
        gcCountStart = gcCount();
        gcMillisStart = gcMillis();
        compilationStart = compilationMillis();
    }

    private static long gcCount() {
        // Collectors report -1 when the count is undefined; clamping to zero keeps such beans from
        // lowering the sum.
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
            .mapToLong(bean -> Math.max(0L, bean.getCollectionCount())).sum();
    }

    private static long gcMillis() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
            .mapToLong(bean -> Math.max(0L, bean.getCollectionTime())).sum();
    }

    private static long compilationMillis() {
        CompilationMXBean bean = ManagementFactory.getCompilationMXBean();
        // Returns zero when compile timing is unavailable, so the delta in runtimeActivity also
        // reads zero.
        return bean != null && bean.isCompilationTimeMonitoringSupported()
            ? bean.getTotalCompilationTime() : 0L;
    }

    public record RuntimeActivity(long gcCollections, long gcMillis,
        long compilerMillis, long heapUsedBytes) {}

    public static RuntimeActivity runtimeActivity() {
        return new RuntimeActivity(gcCount() - gcCountStart, gcMillis() - gcMillisStart,
            compilationMillis() - compilationStart,
            ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
    }

    public static void boundary() {
        // Clearing previous outside a capture means the first boundary after start only sets a
        // reference point, so idle time before the capture never becomes an interval.
        if (!TacztClientBenchmark.isRunning()) { previous = 0L; return; }
        long now = System.nanoTime();
        // Intervals past 120,000 are dropped, and count stays at capacity.
        if (previous != 0L && count < FRAMES.length) FRAMES[count++] = now - previous;
        previous = now;
        if (THREADS.isCurrentThreadCpuTimeSupported()) {
            if (!THREADS.isThreadCpuTimeEnabled()) THREADS.setThreadCpuTimeEnabled(true);
            cpuEnd = THREADS.getCurrentThreadCpuTime();
            // The first reading becomes the start while cpuEnd keeps moving; readings of 2.0 s and
            // 2.5 s give 500 ms of CPU.
            if (cpuStart == 0L) cpuStart = cpuEnd;
        }
    }

    public static String report() {
        Snapshot value = snapshot();
        return String.format(Locale.ROOT,
            "wholeFrames=%d P50=%.3fms P95=%.3fms P99=%.3fms renderThreadCPU=%.3fms",
            value.samples, value.p50Millis, value.p95Millis,
            value.p99Millis, value.renderThreadCpuMillis);
    }

    public record Snapshot(int samples, double p50Millis, double p95Millis, double p99Millis,
                           double renderThreadCpuMillis, double cpuMillisPerFrame) {}

    public static Snapshot snapshot() {
        long[] values = Arrays.copyOf(FRAMES, count);
        Arrays.sort(values);
        // Per-frame CPU divides by the interval count: 500 ms over 1,000 intervals gives 0.5 ms.
        double cpu = (cpuEnd - cpuStart) / 1_000_000.0D;
        return new Snapshot(count, percentile(values, 0.50D), percentile(values, 0.95D),
            percentile(values, 0.99D), cpu, count == 0 ? 0.0D : cpu / count);
    }

    private static double percentile(long[] values, double p) {
        return values.length == 0 ? 0.0D : values[Math.min(values.length - 1,
            (int) Math.ceil(values.length * p) - 1)] / 1_000_000.0D;
    }
}

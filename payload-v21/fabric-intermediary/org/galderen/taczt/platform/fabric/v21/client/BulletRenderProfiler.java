/*
 * Times bullet rendering. begin returns a System.nanoTime start only while TacztClientBenchmark
 * reports that profiling is active. end hands that start to one shared RenderTimingLane, and
 * snapshotAndReset copies the lane's figures into a Snapshot whose helpers convert units.
 */
package org.galderen.taczt.platform.fabric.v21.client;

public final class BulletRenderProfiler {
    private static final RenderTimingLane LANE = new RenderTimingLane();

    private BulletRenderProfiler() {
    }

    public static long begin() {
        // A return of 0 means profiling was off when timing started.
        return TacztClientBenchmark.isProfilingActive() ? System.nanoTime() : 0L;
    }

    public static void end(long started) {
        LANE.record(started);
    }

    public static Snapshot snapshotAndReset() {
        RenderTimingLane.Snapshot rendered = LANE.snapshotAndReset();
        return new Snapshot(
                rendered.renders(), rendered.totalNanos(), rendered.maximumNanos(),
                rendered.p50Micros(), rendered.p95Micros(), rendered.p99Micros());
    }

    public record Snapshot(
            long renders,
            long totalNanos,
            long maximumNanos,
            double p50Micros,
            double p95Micros,
            double p99Micros
    ) {
        public double averageMicros() {
            // The zero-render case yields 0.0 instead of dividing by zero; for example, 3 renders
            // totalling 4,500,000 ns give 4500 µs / 3 = 1500.0.
            return this.renders == 0L ? 0.0D : this.totalNanos / 1_000.0D / this.renders;
        }

        public double totalMillis() {
            return this.totalNanos / 1_000_000.0D;
        }

        public double maximumMicros() {
            return this.maximumNanos / 1_000.0D;
        }
    }
}

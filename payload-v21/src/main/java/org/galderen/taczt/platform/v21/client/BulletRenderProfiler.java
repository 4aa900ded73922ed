/*
 * Times bullet rendering in one shared RenderTimingLane. begin returns a System.nanoTime stamp
 * only while benchmark profiling is active and 0 otherwise, end passes every stamp, 0 included, to
 * the lane, and snapshotAndReset copies the lane's counts, totals and percentiles into this
 * class's own record.
 */
package org.galderen.taczt.platform.v21.client;

public final class BulletRenderProfiler {
   private static final RenderTimingLane LANE = new RenderTimingLane();

   private BulletRenderProfiler() {
   }

   public static long begin() {
      return TacztClientBenchmark.isProfilingActive() ? System.nanoTime() : 0L;
   }

   public static void end(long started) {
      LANE.record(started);
   }

   public static Snapshot snapshotAndReset() {
      RenderTimingLane.Snapshot snapshot = LANE.snapshotAndReset();
      return new Snapshot(snapshot.renders(), snapshot.totalNanos(), snapshot.maximumNanos(), snapshot.p50Micros(), snapshot.p95Micros(), snapshot.p99Micros());
   }

   public record Snapshot(long renders, long totalNanos, long maximumNanos, double p50Micros, double p95Micros, double p99Micros) {

      /**
       * Mean time per render in microseconds, e.g. 3 renders totalling 4,500,000 ns give 4500 µs /
       * 3 = 1500.0; zero renders give 0.0 instead of dividing by zero.
       */
      public double averageMicros() {
         return this.renders == 0L ? 0.0 : (double)this.totalNanos / 1000.0 / (double)this.renders;
      }

      public double totalMillis() {
         return (double)this.totalNanos / 1000000.0;
      }

      public double maximumMicros() {
         return (double)this.maximumNanos / 1000.0;
      }
   }
}

/*
 * Times bullet renders into one shared RenderTimingLane: a caller takes a start value from
 * begin(), runs the render, and passes that value to end(); a reporter later drains the lane with
 * snapshotAndReset(). When benchmark profiling is off, begin() returns 0, which the lane's
 * record() skips.
 */
package org.galderen.taczt.platform.forge.client;

public final class BulletRenderProfiler {
   private static final RenderTimingLane LANE = new RenderTimingLane();

   private BulletRenderProfiler() {
   }

   public static long begin() {
      return TacztClientBenchmark.isProfilingActive() ? System.nanoTime() : 0L;
   }

   public static void end(long startNanos) {
      LANE.record(startNanos);
   }

   public static Snapshot snapshotAndReset() {
      RenderTimingLane.Snapshot snapshot = LANE.snapshotAndReset();
      return new Snapshot(snapshot.renders(), snapshot.totalNanos(), snapshot.maximumNanos(), snapshot.p50Micros(), snapshot.p95Micros(), snapshot.p99Micros());
   }

   public static record Snapshot(long renders, long totalNanos, long maximumNanos, double p50Micros, double p95Micros, double p99Micros) {
      public double averageMicros() {
         // Example: 4 renders totalling 2,000,000 ns give 2,000,000 / 1000 / 4 = 500 µs; zero
         // renders return 0 instead of dividing by zero.
         return this.renders == 0L ? 0.0D : (double)this.totalNanos / 1000.0D / (double)this.renders;
      }

      public double totalMillis() {
         return (double)this.totalNanos / 1000000.0D;
      }

      public double maximumMicros() {
         return (double)this.maximumNanos / 1000.0D;
      }
   }
}

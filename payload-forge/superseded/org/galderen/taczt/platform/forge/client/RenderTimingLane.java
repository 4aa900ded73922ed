/*
 * Keeps up to 65,536 recent elapsed-time samples in a ring buffer, with a running total and
 * maximum. On snapshot it sorts a copy to report 50th, 95th and 99th percentiles, then resets. A
 * start value of 0 marks an unmeasured call and is skipped. Nothing here is locked.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;

final class RenderTimingLane {
   private static final int CAPACITY = 65_536;
   private final long[] samples = new long[CAPACITY];
   private int count;
   private int next;
   private long totalNanos;
   private long maximumNanos;

   void record(long startNanos) {
      if (startNanos == 0L) {
         return;
      }
      // Clamped at zero so a negative difference never lowers the total.
      long elapsed = Math.max(0L, System.nanoTime() - startNanos);
      if (count == CAPACITY) {
         // Ring buffer is full: overwrite the oldest sample.
         long removed = samples[next];
         totalNanos -= removed;
         samples[next] = elapsed;
         totalNanos += elapsed;
         if (removed == maximumNanos) {
            // The evicted sample may have been the maximum, so rescan.
            maximumNanos = elapsed;
            for (long sample : samples) {
               maximumNanos = Math.max(maximumNanos, sample);
            }
         } else {
            maximumNanos = Math.max(maximumNanos, elapsed);
         }
      } else {
         samples[next] = elapsed;
         count++;
         totalNanos += elapsed;
         maximumNanos = Math.max(maximumNanos, elapsed);
      }
      next = (next + 1) % CAPACITY;
   }

   Snapshot snapshotAndReset() {
      // Before the buffer fills, the first count slots hold exactly the recorded samples; once it
      // is full, count equals the capacity and the copy takes them all.
      long[] values = Arrays.copyOf(samples, count);
      Arrays.sort(values);
      Snapshot snapshot = new Snapshot(
         count,
         totalNanos,
         maximumNanos,
         percentile(values, 0.50D),
         percentile(values, 0.95D),
         percentile(values, 0.99D)
      );
      // Resetting the counters is enough, because old array contents are overwritten before they
      // can be counted again.
      count = 0;
      next = 0;
      totalNanos = 0L;
      maximumNanos = 0L;
      return snapshot;
   }

   private static double percentile(long[] values, double rank) {
      if (values.length == 0) {
         return 0.0D;
      }
      // Nearest-rank percentile: the index is ceil(n × rank) − 1, capped at n − 1. Example: 10
      // samples at rank 0.95 give ceil(9.5) − 1 = 9, the largest; at 0.50 they give 5 − 1 = 4.
      int index = Math.min(values.length - 1, (int)Math.ceil(values.length * rank) - 1);
      return values[index] / 1000.0D;
   }

   record Snapshot(long renders, long totalNanos, long maximumNanos, double p50Micros, double p95Micros, double p99Micros) {
      double averageMicros() {
         return renders == 0L ? 0.0D : (double)totalNanos / 1000.0D / renders;
      }

      double totalMillis() {
         return (double)totalNanos / 1000000.0D;
      }

      double maximumMicros() {
         return (double)maximumNanos / 1000.0D;
      }
   }
}

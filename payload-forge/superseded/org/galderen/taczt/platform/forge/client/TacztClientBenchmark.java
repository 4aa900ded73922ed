/*
 * Runs a 30-second frame-time capture. start() arms it, and each beginFrame()/endFrame() pair
 * stores one frame duration in a 36,000-slot ring buffer. The first endFrame() past the deadline
 * stops the run and stores a Summary that consumeCompletedSummary() hands out once. The same
 * running flag switches on timing for the render profilers. summary() reports the mean,
 * percentiles, worst frame and counts of frames over 16.67, 33.33, 50 and 100 ms.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;
import java.util.Locale;

public final class TacztClientBenchmark {
   private static final int MAX_SAMPLES = 36_000;
   private static final long CAPTURE_NANOS = 30_000_000_000L;
   private static final long[] FRAME_NANOS = new long[MAX_SAMPLES];
   /**
    * Volatile so that the unsynchronized frame hooks and isProfilingActive() see changes made
    * under the lock by start() and stop().
    */
   private static volatile boolean running;
   private static long renderStartNanos;
   private static long deadlineNanos;
   private static volatile Summary completedSummary;
   private static int samples;
   private static int writeIndex;

   private TacztClientBenchmark() {
   }

   public static synchronized void start() {
      running = true;
      renderStartNanos = 0L;
      samples = 0;
      writeIndex = 0;
      deadlineNanos = System.nanoTime() + CAPTURE_NANOS;
      completedSummary = null;
   }

   public static synchronized void stop() {
      running = false;
      // stop() leaves completedSummary as it is and stores no summary for a partial run.
      renderStartNanos = 0L;
      deadlineNanos = 0L;
   }

   public static boolean isRunning() {
      return running;
   }

   public static boolean isProfilingActive() {
      return running;
   }

   public static void beginFrame() {
      if (!running) return;
      renderStartNanos = System.nanoTime();
   }

   public static void endFrame() {
      if (!running) return;
      long start = renderStartNanos;
      // A zero start means there was no beginFrame() since the last sample or since start(), so an
      // unpaired endFrame() records nothing.
      if (start == 0L) return;

      FRAME_NANOS[writeIndex] = System.nanoTime() - start;
      // Once 36,000 frames are stored, new ones overwrite the oldest and samples stays at 36,000.
      writeIndex = (writeIndex + 1) % MAX_SAMPLES;
      if (samples < MAX_SAMPLES) {
         samples++;
      }
      renderStartNanos = 0L;
      if (System.nanoTime() >= deadlineNanos) {
         running = false;
         deadlineNanos = 0L;
         // Since running is now false, later frames add nothing until the next start().
         completedSummary = summary();
      }
   }

   /**
    * Returns each finished summary at most once; returns null when no capture has finished since
    * the last call or since start().
    */
   public static Summary consumeCompletedSummary() {
      Summary summary = completedSummary;
      completedSummary = null;
      return summary;
   }

   public static int captureSeconds() {
      // Fixed at 30, the length of CAPTURE_NANOS in seconds.
      return 30;
   }

   public static Summary summary() {
      if (samples == 0) return Summary.empty();
      long[] copy = new long[samples];
      if (samples < MAX_SAMPLES) {
         System.arraycopy(FRAME_NANOS, 0, copy, 0, samples);
      } else {
         // Buffer has wrapped: unroll it starting from the oldest sample.
         int tailLength = MAX_SAMPLES - writeIndex;
         System.arraycopy(FRAME_NANOS, writeIndex, copy, 0, tailLength);
         System.arraycopy(FRAME_NANOS, 0, copy, tailLength, writeIndex);
      }

      long totalNanos = 0L;
      int above16 = 0;
      int above33 = 0;
      int above50 = 0;
      int above100 = 0;
      for (long nanos : copy) {
         totalNanos += nanos;
         // The thresholds are 1/60, 1/30, 1/20 and 1/10 of a second in nanoseconds; a frame is
         // counted in every bucket it exceeds.
         if (nanos > 16_670_000L) above16++;
         if (nanos > 33_330_000L) above33++;
         if (nanos > 50_000_000L) above50++;
         if (nanos > 100_000_000L) above100++;
      }
      Arrays.sort(copy);
      // The mean uses the total taken before sorting; the worst frame is the last element once the
      // copy is sorted.
      return new Summary(
         samples,
         totalNanos / 1_000_000.0D / samples,
         percentile(copy, 0.5D),
         percentile(copy, 0.95D),
         percentile(copy, 0.99D),
         copy[copy.length - 1] / 1_000_000.0D,
         above16,
         above33,
         above50,
         above100
      );
   }

   private static double percentile(long[] sortedNanos, double p) {
      // Nearest-rank: for example, 200 frames at p 0.5 give ceil(100) − 1 = 99. The caller
      // guarantees at least one sample.
      int index = Math.min(sortedNanos.length - 1, (int)Math.ceil(p * sortedNanos.length) - 1);
      return sortedNanos[index] / 1_000_000.0D;
   }

   public static record Summary(
      int samples,
      double meanMillis,
      double p50Millis,
      double p95Millis,
      double p99Millis,
      double maxMillis,
      int above16Millis,
      int above33Millis,
      int above50Millis,
      int above100Millis
   ) {
      /**
       * Returned when no frames were recorded, so format() still works after an empty run.
       */
      private static Summary empty() {
         return new Summary(0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0, 0, 0, 0);
      }

      public String format() {
         // Locale.ROOT keeps the decimal separator a period whatever the user's locale.
         return String.format(
            Locale.ROOT,
            "%d frames captured. Average %.3fms. Median %.3fms. P95 %.3fms. P99 %.3fms. Worst frame %.3fms. Frames over 16.67ms: %d. Over 33.33ms: %d. Over 50ms: %d. Over 100ms: %d.",
            samples,
            meanMillis,
            p50Millis,
            p95Millis,
            p99Millis,
            maxMillis,
            above16Millis,
            above33Millis,
            above50Millis,
            above100Millis
         );
      }
   }
}

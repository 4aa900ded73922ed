/*
 * Times each stage of gun rendering in its own RenderTimingLane. A caller takes a start value from
 * begin(), runs a stage, and passes that value to the matching end method; a reporter later reads
 * each lane through its snapshot method, which also resets it. Unclassified functional renders can
 * also be split by class name into a bounded set of extra lanes. Neither the lanes nor the
 * per-class map is synchronized.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GunRenderProfiler {
   private static final RenderTimingLane FIRST_PERSON = new RenderTimingLane();
   private static final RenderTimingLane ITEM = new RenderTimingLane();
   private static final RenderTimingLane ANIMATION = new RenderTimingLane();
   private static final RenderTimingLane TRANSFORM = new RenderTimingLane();
   private static final RenderTimingLane MODEL = new RenderTimingLane();
   private static final RenderTimingLane MODEL_GEOMETRY = new RenderTimingLane();
   private static final RenderTimingLane MODEL_FLUSH = new RenderTimingLane();
   private static final RenderTimingLane MODEL_DELEGATES = new RenderTimingLane();
   private static final RenderTimingLane CUBE_VANILLA = new RenderTimingLane();
   private static final RenderTimingLane CUBE_SCALAR = new RenderTimingLane();
   private static final RenderTimingLane ATTACHMENT_MODEL = new RenderTimingLane();
   private static final RenderTimingLane ATTACHMENT_FALLBACK = new RenderTimingLane();
   private static final RenderTimingLane ATTACHMENT_DEFERRED = new RenderTimingLane();
   private static final RenderTimingLane FUNCTIONAL_ATTACHMENT = new RenderTimingLane();
   private static final RenderTimingLane FUNCTIONAL_HAND = new RenderTimingLane();
   private static final RenderTimingLane FUNCTIONAL_TEXT = new RenderTimingLane();
   private static final RenderTimingLane FUNCTIONAL_EFFECT = new RenderTimingLane();
   private static final RenderTimingLane FUNCTIONAL_OTHER = new RenderTimingLane();
   /**
    * Per-class lanes for endFunctionalOther(long, String), kept in first-seen order, created on
    * demand and dropped on every snapshotOtherClassesAndReset().
    */
   private static final Map<String, RenderTimingLane> OTHER_BY_CLASS = new LinkedHashMap<>();

   private GunRenderProfiler() {
   }

   /**
    * Returns 0 when profiling is off. Every end method passes its argument to
    * RenderTimingLane.record, which drops 0, so an unmeasured call costs only a flag check.
    */
   public static long begin() {
      return TacztClientBenchmark.isProfilingActive() ? System.nanoTime() : 0L;
   }

   public static void endFirstPerson(long startNanos) {
      FIRST_PERSON.record(startNanos);
   }

   public static void endItem(long startNanos) {
      ITEM.record(startNanos);
   }

   public static void endAnimation(long startNanos) {
      ANIMATION.record(startNanos);
   }

   public static void endTransform(long startNanos) {
      TRANSFORM.record(startNanos);
   }

   public static void endModel(long startNanos) {
      MODEL.record(startNanos);
   }

   public static void endModelGeometry(long startNanos) {
      MODEL_GEOMETRY.record(startNanos);
   }

   public static void endModelFlush(long startNanos) {
      MODEL_FLUSH.record(startNanos);
   }

   public static void endModelDelegates(long startNanos) {
      MODEL_DELEGATES.record(startNanos);
   }

   public static void endCubeVanilla(long startNanos) {
      CUBE_VANILLA.record(startNanos);
   }

   public static void endCubeScalar(long startNanos) {
      CUBE_SCALAR.record(startNanos);
   }

   public static void endAttachmentModel(long startNanos) {
      ATTACHMENT_MODEL.record(startNanos);
   }

   public static void endAttachmentFallback(long startNanos) {
      ATTACHMENT_FALLBACK.record(startNanos);
   }

   public static void endAttachmentDeferred(long startNanos) {
      ATTACHMENT_DEFERRED.record(startNanos);
   }

   public static void endFunctionalAttachment(long startNanos) {
      FUNCTIONAL_ATTACHMENT.record(startNanos);
   }

   public static void endFunctionalHand(long startNanos) {
      FUNCTIONAL_HAND.record(startNanos);
   }

   public static void endFunctionalText(long startNanos) {
      FUNCTIONAL_TEXT.record(startNanos);
   }

   public static void endFunctionalEffect(long startNanos) {
      FUNCTIONAL_EFFECT.record(startNanos);
   }

   /**
    * Records only the aggregate lane; the two-argument overload also credits the time to a class.
    */
   public static void endFunctionalOther(long startNanos) {
      FUNCTIONAL_OTHER.record(startNanos);
   }

   /**
    * Records into the aggregate lane first, so each sample counts there whether or not a class
    * lane also takes it.
    */
   public static void endFunctionalOther(long startNanos, String className) {
      FUNCTIONAL_OTHER.record(startNanos);
      // A 0 start means profiling was off; returning here also stops unmeasured calls from
      // creating class lanes.
      if (startNanos == 0L) return;
      // Per-class lanes are capped at 16 distinct classes.
      RenderTimingLane lane = OTHER_BY_CLASS.get(className);
      // When no lane exists yet for a name, one is made only while fewer than 16 exist. Example:
      // the 17th distinct name finds size 16, lane stays null, and its time appears only in the
      // aggregate, while the 16 known classes keep recording.
      if (lane == null && OTHER_BY_CLASS.size() < 16) {
         lane = new RenderTimingLane();
         OTHER_BY_CLASS.put(className, lane);
      }
      if (lane != null) lane.record(startNanos);
   }

   /**
    * Each snapshot method returns the totals and percentiles a lane gathered since its last reset
    * and then zeroes it, so two calls in a row give an empty second snapshot.
    */
   public static Snapshot snapshotFirstPersonAndReset() {
      return snapshot(FIRST_PERSON);
   }

   public static Snapshot snapshotItemAndReset() {
      return snapshot(ITEM);
   }

   public static Snapshot snapshotAnimationAndReset() {
      return snapshot(ANIMATION);
   }

   public static Snapshot snapshotTransformAndReset() {
      return snapshot(TRANSFORM);
   }

   public static Snapshot snapshotModelAndReset() {
      return snapshot(MODEL);
   }

   public static Snapshot snapshotModelGeometryAndReset() {
      return snapshot(MODEL_GEOMETRY);
   }

   public static Snapshot snapshotModelFlushAndReset() {
      return snapshot(MODEL_FLUSH);
   }

   public static Snapshot snapshotModelDelegatesAndReset() {
      return snapshot(MODEL_DELEGATES);
   }

   public static Snapshot snapshotCubeVanillaAndReset() {
      return snapshot(CUBE_VANILLA);
   }

   public static Snapshot snapshotCubeScalarAndReset() {
      return snapshot(CUBE_SCALAR);
   }

   public static Snapshot snapshotAttachmentModelAndReset() {
      return snapshot(ATTACHMENT_MODEL);
   }

   public static Snapshot snapshotAttachmentFallbackAndReset() {
      return snapshot(ATTACHMENT_FALLBACK);
   }

   public static Snapshot snapshotAttachmentDeferredAndReset() {
      return snapshot(ATTACHMENT_DEFERRED);
   }

   public static Snapshot snapshotFunctionalAttachmentAndReset() {
      return snapshot(FUNCTIONAL_ATTACHMENT);
   }

   public static Snapshot snapshotFunctionalHandAndReset() {
      return snapshot(FUNCTIONAL_HAND);
   }

   public static Snapshot snapshotFunctionalTextAndReset() {
      return snapshot(FUNCTIONAL_TEXT);
   }

   public static Snapshot snapshotFunctionalEffectAndReset() {
      return snapshot(FUNCTIONAL_EFFECT);
   }

   public static Snapshot snapshotFunctionalOtherAndReset() {
      return snapshot(FUNCTIONAL_OTHER);
   }

   /**
    * Snapshots every per-class lane and sorts the result by total time, largest first. Example:
    * classes at 3.2 ms and 7.5 ms come out as 7.5 then 3.2.
    */
   public static List<ClassSnapshot> snapshotOtherClassesAndReset() {
      List<ClassSnapshot> snapshots = new ArrayList<>(OTHER_BY_CLASS.size());
      for (Map.Entry<String, RenderTimingLane> entry : OTHER_BY_CLASS.entrySet()) {
         snapshots.add(new ClassSnapshot(entry.getKey(), snapshot(entry.getValue())));
      }
      // Dropping the map frees all 16 class slots, so the next interval may track a different set
      // of classes.
      OTHER_BY_CLASS.clear();
      snapshots.sort(Comparator.comparingDouble((ClassSnapshot s) -> s.timing().totalMillis()).reversed());
      return snapshots;
   }

   /**
    * Copies the package-private lane snapshot into this class's public record so callers outside
    * the package can read it.
    */
   private static Snapshot snapshot(RenderTimingLane lane) {
      RenderTimingLane.Snapshot snapshot = lane.snapshotAndReset();
      return new Snapshot(snapshot.renders(), snapshot.totalNanos(), snapshot.maximumNanos(), snapshot.p50Micros(), snapshot.p95Micros(), snapshot.p99Micros());
   }

   /**
    * Times are in nanoseconds, while the percentiles are already in microseconds as the lane
    * computed them. averageMicros() returns 0 for an empty snapshot instead of dividing by zero.
    */
   public static record Snapshot(long renders, long totalNanos, long maximumNanos, double p50Micros, double p95Micros, double p99Micros) {
      public double averageMicros() {
         return this.renders == 0L ? 0.0D : (double)this.totalNanos / 1000.0D / (double)this.renders;
      }

      public double totalMillis() {
         return (double)this.totalNanos / 1000000.0D;
      }

      public double maximumMicros() {
         return (double)this.maximumNanos / 1000.0D;
      }
   }

   /**
    * Pairs a class name with the snapshot of its lane.
    */
   public static record ClassSnapshot(String className, Snapshot timing) {}
}

/*
 * Collects wall-clock render timings into fixed named lanes plus at most sixteen per-class lanes,
 * and hands them out as snapshot records. A caller takes a stamp from begin, runs the timed work,
 * then passes the stamp to the matching end method, which forwards it to that lane's record. A
 * reporter later calls the snapshot methods, which turn each lane's snapshotAndReset result into a
 * public record. All lanes and the per-class map are static and shared by every caller.
 */
package org.galderen.taczt.platform.fabric.v21.client;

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
     * Keyed by caller-supplied class name. Only the two-argument endFunctionalOther fills it, and
     * snapshotOtherClassesAndReset empties it, so the sixteen-entry cap applies to each reporting
     * interval rather than to the whole run.
     */
    private static final Map<String, RenderTimingLane> OTHER_BY_CLASS = new LinkedHashMap<>();

    private GunRenderProfiler() {
    }

    /**
     * Returns zero when profiling is inactive. End methods still receive that zero as their stamp,
     * and the per-class path treats it as a do-nothing marker, so untimed renders create no class
     * entries.
     */
    public static long begin() {
        return TacztClientBenchmark.isProfilingActive() ? System.nanoTime() : 0L;
    }

    public static void endFirstPerson(long started) {
        FIRST_PERSON.record(started);
    }

    public static void endItem(long started) {
        ITEM.record(started);
    }

    public static void endAnimation(long started) {
        ANIMATION.record(started);
    }

    public static void endTransform(long started) {
        TRANSFORM.record(started);
    }

    public static void endModel(long started) {
        MODEL.record(started);
    }

    public static void endModelGeometry(long started) {
        MODEL_GEOMETRY.record(started);
    }

    public static void endModelFlush(long started) {
        MODEL_FLUSH.record(started);
    }

    public static void endModelDelegates(long started) {
        MODEL_DELEGATES.record(started);
    }

    public static void endCubeVanilla(long started) {
        CUBE_VANILLA.record(started);
    }

    public static void endCubeScalar(long started) {
        CUBE_SCALAR.record(started);
    }

    public static void endAttachmentModel(long started) {
        ATTACHMENT_MODEL.record(started);
    }

    public static void endAttachmentFallback(long started) {
        ATTACHMENT_FALLBACK.record(started);
    }

    public static void endAttachmentDeferred(long started) {
        ATTACHMENT_DEFERRED.record(started);
    }

    public static void endFunctionalAttachment(long started) {
        FUNCTIONAL_ATTACHMENT.record(started);
    }

    public static void endFunctionalHand(long started) {
        FUNCTIONAL_HAND.record(started);
    }

    public static void endFunctionalText(long started) {
        FUNCTIONAL_TEXT.record(started);
    }

    public static void endFunctionalEffect(long started) {
        FUNCTIONAL_EFFECT.record(started);
    }

    public static void endFunctionalOther(long started) {
        FUNCTIONAL_OTHER.record(started);
    }

    /**
     * Every sample goes to the shared functional-other lane first, so that lane also counts
     * classes that are past the per-class cap.
     */
    public static void endFunctionalOther(long started, String className) {
        FUNCTIONAL_OTHER.record(started);
        // A zero stamp means begin ran while profiling was inactive, so no per-class lane is
        // created or touched.
        if (started == 0L) {
            return;
        }
        // Per-class lanes are capped; classes beyond the cap only count toward the shared lane.
        RenderTimingLane lane = OTHER_BY_CLASS.get(className);
        // For example, with sixteen names already present, a seventeenth name gets a null lane and
        // is skipped, while a name already in the map keeps recording.
        if (lane == null && OTHER_BY_CLASS.size() < 16) {
            lane = new RenderTimingLane();
            OTHER_BY_CLASS.put(className, lane);
        }
        if (lane != null) {
            lane.record(started);
        }
    }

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
     * Snapshots every per-class lane, then clears the map, so the next interval starts with no
     * classes and a fresh cap of sixteen.
     */
    public static List<ClassSnapshot> snapshotOtherClassesAndReset() {
        List<ClassSnapshot> snapshots = new ArrayList<>(OTHER_BY_CLASS.size());
        for (Map.Entry<String, RenderTimingLane> entry : OTHER_BY_CLASS.entrySet()) {
            snapshots.add(new ClassSnapshot(entry.getKey(), snapshot(entry.getValue())));
        }
        OTHER_BY_CLASS.clear();
        // Reversing the ascending comparator puts the costliest class first. For example, classes
        // totalling 3 ms and 7 ms come back as 7, then 3.
        snapshots.sort(Comparator.comparingDouble((ClassSnapshot snapshot) ->
                snapshot.timing().totalMillis()).reversed());
        return snapshots;
    }

    /**
     * Copies the lane's own snapshot type into this class's public record field by field, so
     * callers depend only on that record.
     */
    private static Snapshot snapshot(RenderTimingLane lane) {
        RenderTimingLane.Snapshot snapshot = lane.snapshotAndReset();
        return new Snapshot(
                snapshot.renders(),
                snapshot.totalNanos(),
                snapshot.maximumNanos(),
                snapshot.p50Micros(),
                snapshot.p95Micros(),
                snapshot.p99Micros());
    }

    /**
     * Durations stay in nanoseconds and the percentiles arrive already in microseconds. The helper
     * methods below convert the raw fields on demand.
     */
    public record Snapshot(
            long renders,
            long totalNanos,
            long maximumNanos,
            double p50Micros,
            double p95Micros,
            double p99Micros) {
        public double averageMicros() {
            // Zero renders yields 0.0 instead of dividing by zero. For example, 3,000,000 ns over
            // 4 renders gives 3,000,000 / 1000 / 4 = 750 µs.
            return renders == 0 ? 0.0 : totalNanos / 1000.0 / renders;
        }

        public double totalMillis() {
            // For example, 3,000,000 ns gives 3.0 ms. This value is the sort key for the class
            // snapshots.
            return totalNanos / 1_000_000.0;
        }

        public double maximumMicros() {
            return maximumNanos / 1000.0;
        }
    }

    public record ClassSnapshot(String className, Snapshot timing) {
    }
}

/*
 * Times nested client work stages. enter pushes a GunRenderProfiler.begin stamp onto a per-thread
 * stack for the stage, and leave pops it and records it into the stage's lane only when the stamp
 * is nonzero and leave runs on the render thread. enter and leave must pair per stage on the same
 * thread; a leave with no open enter is ignored. snapshotAndReset turns each lane's totals into a
 * GunRenderProfiler.Snapshot and resets the lane.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

public final class ClientWorkProfiler {
   /**
    * One stack per stage lets the same stage nest, with each leave matched to the latest enter.
    */
   private static final ThreadLocal<EnumMap<Stage, ArrayDeque<Long>>> STARTS = ThreadLocal.withInitial(() -> new EnumMap<>(Stage.class));
   /**
    * Lanes are created lazily; leave only writes them on the render thread.
    */
   private static final EnumMap<Stage, RenderTimingLane> LANES = new EnumMap<>(Stage.class);

   private ClientWorkProfiler() {
   }

   public static void enter(Stage stage) {
      STARTS.get().computeIfAbsent(stage, ignored -> new ArrayDeque<>()).push(GunRenderProfiler.begin());
   }

   public static void leave(Stage stage) {
      ArrayDeque<Long> starts = STARTS.get().get(stage);
      if (starts == null || starts.isEmpty()) {
         return;
      }
      long started = starts.pop();
      // The stamp is popped even when not recorded, so the stack stays balanced while profiling is
      // off or off the render thread.
      if (started != 0L && RenderSystem.isOnRenderThread()) {
         LANES.computeIfAbsent(stage, ignored -> new RenderTimingLane()).record(started);
      }
   }

   public static Map<Stage, GunRenderProfiler.Snapshot> snapshotAndReset() {
      EnumMap<Stage, GunRenderProfiler.Snapshot> result = new EnumMap<>(Stage.class);
      // Only stages that have recorded at least once appear in the result.
      LANES.forEach((stage, lane) -> {
         RenderTimingLane.Snapshot value = lane.snapshotAndReset();
         result.put(stage, new GunRenderProfiler.Snapshot(
               value.renders(),
               value.totalNanos(),
               value.maximumNanos(),
               value.p50Micros(),
               value.p95Micros(),
               value.p99Micros()));
      });
      return result;
   }

   public enum Stage {
      LUA_UPDATE,
      LUA_TRANSITION,
      ANIMATION_CHANNEL,
      ATTACHMENT_RESOLUTION,
      SCOPE,
      SCOPE_STENCIL
   }
}

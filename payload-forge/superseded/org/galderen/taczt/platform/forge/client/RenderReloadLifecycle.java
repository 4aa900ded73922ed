/*
 * Tracks nested render reloads with a depth counter. The outermost begin() raises the reloading
 * flag and clears the client render caches and pools. The end() that brings the depth back to zero
 * clears them again and lowers the flag, while inner begin/end pairs only adjust the depth.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RenderReloadLifecycle {
   private static final AtomicBoolean RELOADING = new AtomicBoolean();
   private static final AtomicInteger DEPTH = new AtomicInteger();

   private RenderReloadLifecycle() {
   }

   public static void begin() {
      // Example: begin, begin, end leaves depth at 1, so state was cleared only once and
      // isReloading() is still true.
      if (DEPTH.getAndIncrement() == 0) {
         RELOADING.set(true);
         clearRenderState();
      }
   }

   public static void end() {
      // An unmatched end() that would drive the depth below zero is clamped at 0 and still clears
      // state.
      int remaining = DEPTH.updateAndGet(d -> Math.max(d - 1, 0));
      if (remaining <= 0) {
         clearRenderState();
         RELOADING.set(false);
      }
   }

   public static boolean isReloading() {
      return RELOADING.get();
   }

   public static void clearRenderState() {
      BulletModelCache.clear();
      BulletRenderLookupCache.clear();
      BulletRenderTypeCache.clear();
      AcceleratedMeshLookupCache.clear();
      AcceleratedRenderDecision.clear();
      AcceleratedRenderDecision.invalidate();
      BedrockCubeCompiler.clear();
      BedrockPoseStackPool.clear();
      BedrockRotationPool.clear();
      AttachmentPoseStackPool.clear();
   }
}

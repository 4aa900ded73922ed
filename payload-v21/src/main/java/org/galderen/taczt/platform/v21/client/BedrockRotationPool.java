/*
 * Lends per-thread reusable quaternions for rotations about the six signed unit axes, so a caller
 * need not allocate one per rotation. borrow takes a quaternion from the thread's free deque or
 * makes a new one, sets it to the rotation, and records it in an identity map. release puts a
 * quaternion back only if that map shows it was borrowed on this thread and not yet returned. Any
 * other axis falls back to Axis.rotation, and release ignores that result because it was never
 * recorded. clear empties both the free deque and the borrowed map for the calling thread.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Quaternionf;

public final class BedrockRotationPool {
   /**
    * Cap on free quaternions kept per thread; any release beyond 64 leaves the instance to the
    * garbage collector.
    */
   private static final int MAX_RETAINED = 64;
   private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

   private BedrockRotationPool() {
   }

   public static Quaternionf borrow(Axis axis, float angle) {
      State state = STATE.get();
      // Reference comparison against the six shared axis constants picks the pooled path; a
      // different Axis instance takes the fallback.
      if (axis == Axis.XP || axis == Axis.XN || axis == Axis.YP || axis == Axis.YN || axis == Axis.ZP || axis == Axis.ZN) {
         Quaternionf rotation = state.available.pollFirst();
         if (rotation == null) {
            rotation = new Quaternionf();
         }

         if (axis == Axis.XP) {
            rotation.rotationX(angle);
         } else if (axis == Axis.XN) {
            // Each negative axis is a rotation about the positive axis with the angle negated,
            // e.g. XN with 0.5 rad becomes rotationX(-0.5).
            rotation.rotationX(-angle);
         } else if (axis == Axis.YP) {
            rotation.rotationY(angle);
         } else if (axis == Axis.YN) {
            rotation.rotationY(-angle);
         } else if (axis == Axis.ZP) {
            rotation.rotationZ(angle);
         } else if (axis == Axis.ZN) {
            rotation.rotationZ(-angle);
         }

         // An identity map keeps two quaternions with equal components as separate entries, since
         // Quaternionf equality compares values.
         state.borrowed.put(rotation, Boolean.TRUE);
         return rotation;
      } else {
         return axis.rotation(angle);
      }
   }

   public static void release(Quaternionf rotation) {
      State state = STATE.get();
      // A non-null remove proves the quaternion came from this thread's pool and is still out, so
      // a second release of it, or a foreign quaternion, is never queued.
      if (state.borrowed.remove(rotation) != null && state.available.size() < MAX_RETAINED) {
         state.available.offerFirst(rotation);
      }

   }

   public static void clear() {
      State state = STATE.get();
      state.available.clear();
      state.borrowed.clear();
   }

   private static final class State {
      private final ArrayDeque<Quaternionf> available = new ArrayDeque();
      private final Map<Quaternionf, Boolean> borrowed = new IdentityHashMap();

      private State() {
      }
   }
}

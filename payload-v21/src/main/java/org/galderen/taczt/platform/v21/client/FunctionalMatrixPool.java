/*
 * Keeps per-thread free lists of Matrix3f and Matrix4f. borrow takes a free matrix or allocates
 * one and copies the source into it, and release puts a matrix back at the front of its list, up
 * to 96 per type. Since the next borrow on the thread may hand back a released matrix, a caller
 * must stop using it after release.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class FunctionalMatrixPool {
   private static final int MAX_RETAINED = 96;
   private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

   private FunctionalMatrixPool() {
   }

   public static Matrix3f borrow(Matrix3fc source) {
      State state = (State)LOCAL.get();
      Matrix3f matrix = (Matrix3f)state.matrices3.pollFirst();
      if (matrix == null) {
         matrix = new Matrix3f();
      }

      // set overwrites every component, so a reused matrix keeps none of its earlier values.
      return matrix.set(source);
   }

   public static Matrix4f borrow(Matrix4fc source) {
      State state = (State)LOCAL.get();
      Matrix4f matrix = (Matrix4f)state.matrices4.pollFirst();
      if (matrix == null) {
         matrix = new Matrix4f();
      }

      return matrix.set(source);
   }

   public static void release(Matrix3f matrix) {
      State state = (State)LOCAL.get();
      // With 96 matrices already held, the extra matrix is left to the garbage collector.
      if (state.matrices3.size() < MAX_RETAINED) {
         // offerFirst with pollFirst makes the list last-in first-out, so the most recently
         // released matrix is reused first.
         state.matrices3.offerFirst(matrix);
      }

   }

   public static void release(Matrix4f matrix) {
      State state = (State)LOCAL.get();
      if (state.matrices4.size() < MAX_RETAINED) {
         state.matrices4.offerFirst(matrix);
      }

   }

   public static void clear() {
      // Drops the thread's State, and the next call on the thread starts with empty lists through
      // withInitial.
      LOCAL.remove();
   }

   private static final class State {
      private final ArrayDeque<Matrix3f> matrices3;
      private final ArrayDeque<Matrix4f> matrices4;

      private State() {
         this.matrices3 = new ArrayDeque();
         this.matrices4 = new ArrayDeque();
      }
   }
}

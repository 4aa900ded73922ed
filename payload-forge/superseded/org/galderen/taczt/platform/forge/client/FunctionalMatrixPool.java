/*
 * Reuses JOML matrices per thread. borrow() takes a pooled matrix, or allocates one when the pool
 * is empty, and copies the source into it; release() pushes the matrix into the calling thread's
 * pool. Each thread has its own deques, so a matrix released on another thread joins that thread's
 * pool.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class FunctionalMatrixPool {
   private static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(State::new);

   private FunctionalMatrixPool() {
   }

   public static Matrix3f borrow(Matrix3fc source) {
      State state = LOCAL.get();
      // The pool is LIFO: release() pushes to the front and borrow() polls the front, so the most
      // recently released matrix is handed out first.
      Matrix3f out = state.matrices3.pollFirst();
      if (out == null) {
         out = new Matrix3f();
      }
      return out.set(source);
   }

   public static Matrix4f borrow(Matrix4fc source) {
      State state = LOCAL.get();
      Matrix4f out = state.matrices4.pollFirst();
      if (out == null) {
         out = new Matrix4f();
      }
      return out.set(source);
   }

   public static void release(Matrix3f matrix) {
      LOCAL.get().matrices3.offerFirst(matrix);
   }

   public static void release(Matrix4f matrix) {
      LOCAL.get().matrices4.offerFirst(matrix);
   }

   private static final class State {
      private final ArrayDeque<Matrix3f> matrices3 = new ArrayDeque<>();
      private final ArrayDeque<Matrix4f> matrices4 = new ArrayDeque<>();
   }
}

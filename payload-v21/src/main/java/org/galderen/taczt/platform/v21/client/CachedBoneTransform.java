/*
 * Applies a model part's pose to a PoseStack: offset, then position in sixteenths, then rotation
 * about Z, Y and X, then the part's extra quaternion, then scale. One quaternion per axis is
 * cached on the instance and rebuilt only when that axis's angle differs from the one last applied
 * by this instance, so each instance pays off best when it serves a single part whose angles
 * change rarely. The public counters tally calls that rebuilt at least one quaternion against
 * calls that rebuilt none.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.joml.Quaternionf;

public final class CachedBoneTransform {
   private final Quaternionf rx = new Quaternionf();
   private final Quaternionf ry = new Quaternionf();
   private final Quaternionf rz = new Quaternionf();
   /**
    * Starting at NaN makes the first comparison with any nonzero angle unequal, since NaN never
    * equals a float, so the first use always builds the quaternion.
    */
   private float x = Float.NaN;
   private float y = Float.NaN;
   private float z = Float.NaN;
   public long reused;
   public long rebuilt;

   public void apply(BedrockPart part, PoseStack stack) {
      Quaternionf q = part.additionalQuaternion;
      // With no rotation and unit scale only the two translations are needed, so all rotation and
      // scale work is skipped.
      boolean identity = part.xRot == 0.0F && part.yRot == 0.0F && part.zRot == 0.0F
         && q.x == 0.0F
         && q.y == 0.0F
         && q.z == 0.0F
         && q.w == 1.0F
         && part.xScale == 1.0F
         && part.yScale == 1.0F
         && part.zScale == 1.0F;
      if (identity) {
         if (part.offsetX != 0.0F || part.offsetY != 0.0F || part.offsetZ != 0.0F) {
            stack.translate(part.offsetX, part.offsetY, part.offsetZ);
         }

         if (part.x != 0.0F || part.y != 0.0F || part.z != 0.0F) {
            // Part positions are in sixteenths of a unit, e.g. x = 8 moves 0.5.
            stack.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
         }

         this.reused++;
      } else {
         boolean rebuilt = false;
         if (part.offsetX != 0.0F || part.offsetY != 0.0F || part.offsetZ != 0.0F) {
            stack.translate(part.offsetX, part.offsetY, part.offsetZ);
         }

         if (part.x != 0.0F || part.y != 0.0F || part.z != 0.0F) {
            stack.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
         }

         // The multiplication order Z, Y, X, extra quaternion, scale defines the final pose, and
         // reordering it changes the result; a zero angle skips its multiply and leaves that
         // axis's cached angle untouched.
         if (part.zRot != 0.0F) {
            if (this.z != part.zRot) {
               this.z = part.zRot;
               this.rz.set(Axis.ZP.rotation(this.z));
               rebuilt = true;
            }

            stack.mulPose(this.rz);
         }

         if (part.yRot != 0.0F) {
            if (this.y != part.yRot) {
               this.y = part.yRot;
               this.ry.set(Axis.YP.rotation(this.y));
               rebuilt = true;
            }

            stack.mulPose(this.ry);
         }

         if (part.xRot != 0.0F) {
            if (this.x != part.xRot) {
               this.x = part.xRot;
               this.rx.set(Axis.XP.rotation(this.x));
               rebuilt = true;
            }

            stack.mulPose(this.rx);
         }

         if (q.x != 0.0F || q.y != 0.0F || q.z != 0.0F || q.w != 1.0F) {
            stack.mulPose(q);
         }

         if (part.xScale != 1.0F || part.yScale != 1.0F || part.zScale != 1.0F) {
            stack.scale(part.xScale, part.yScale, part.zScale);
         }

         // A call counts as rebuilt if any one axis needed a new quaternion.
         if (rebuilt) {
            this.rebuilt++;
         } else {
            this.reused++;
         }

      }
   }
}

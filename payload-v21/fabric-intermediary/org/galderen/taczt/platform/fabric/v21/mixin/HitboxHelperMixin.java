/*
 * Overrides TaCZ's HitboxHelper.getFixedBoundingBox for targets that are not class_1657, returning
 * a box from BulletCollisionMath.nonPlayerBounds and skipping the original method; class_1657
 * targets fall through to it.
 */
package org.galderen.taczt.platform.fabric.v21.mixin;

import com.tacz.guns.api.entity.ITargetEntity;
import com.tacz.guns.util.HitboxHelper;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;

import org.galderen.taczt.platform.fabric.v21.raytrace.BulletCollisionMath;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HitboxHelper.class, remap = false)
public abstract class HitboxHelperMixin {
    @Inject(
        method = "getFixedBoundingBox",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private static void taczt$reuseNonPlayerMotion(
        class_1297 target,
        class_1297 shooter,
        CallbackInfoReturnable<class_238> callback
    ) {
        if (target instanceof class_1657) {
            return;
        }

        // Per-axis delta: the current coordinate minus the matching stored field, passed on as the
        // box's motion.
        double deltaX = target.method_23317() - target.field_6038;
        double deltaY = target.method_23318() - target.field_5971;
        double deltaZ = target.method_23321() - target.field_5989;
        // The final flag is true when method_5854 returns non-null or the target implements
        // ITargetEntity.
        callback.setReturnValue(BulletCollisionMath.nonPlayerBounds(
            target.method_5829(),
            deltaX,
            deltaY,
            deltaZ,
            target.method_5854() != null || target instanceof ITargetEntity
        ));
    }
}

/*
 * Replaces TaCZ's HitboxHelper.getFixedBoundingBox for every entity except players, taking the box
 * from BulletCollisionMath.nonPlayerBounds instead.
 */
package org.galderen.taczt.platform.forge.mixin;

import com.tacz.guns.api.entity.ITargetEntity;
import com.tacz.guns.util.HitboxHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.galderen.taczt.platform.forge.raytrace.BulletCollisionMath;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HitboxHelper.class, remap = false)
public abstract class HitboxHelperMixin {
    @Inject(method = "getFixedBoundingBox", at = @At("HEAD"), cancellable = true, require = 1)
    private static void taczt$reuseNonPlayerMotion(Entity entity, Entity cause, CallbackInfoReturnable<AABB> callback) {
        // Players return without setting a value, so the original method still runs for them.
        if (entity instanceof Player) return;
        // The per-axis differences between m_20185_/m_20186_/m_20189_ and
        // f_19790_/f_19791_/f_19792_ are passed as the motion.
        double dx = entity.m_20185_() - entity.f_19790_;
        double dy = entity.m_20186_() - entity.f_19791_;
        double dz = entity.m_20189_() - entity.f_19792_;
        // The last flag is true when m_20202_ is non-null or the entity is an ITargetEntity.
        // Setting the return value cancels the original method.
        callback.setReturnValue(BulletCollisionMath.nonPlayerBounds(entity.m_20191_(), dx, dy, dz, entity.m_20202_() != null || entity instanceof ITargetEntity));
    }
}

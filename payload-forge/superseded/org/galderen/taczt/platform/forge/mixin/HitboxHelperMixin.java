/*
 * Takes over getFixedBoundingBox for every entity that is not a Player, returns a box built from a
 * per-axis delta and cancels the original method. Players return without setting a value, so the
 * original code runs for them.
 */
package org.galderen.taczt.platform.forge.mixin;

import com.tacz.guns.api.entity.ITargetEntity;
import com.tacz.guns.util.HitboxHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HitboxHelper.class, remap = false)
public abstract class HitboxHelperMixin {
    @Inject(
            method = "getFixedBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/phys/AABB;",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void taczt$reuseNonPlayerMotion(
            Entity entity,
            Entity shooter,
            CallbackInfoReturnable<AABB> cir
    ) {
        if (entity instanceof Player) {
            return;
        }
        // dx, dy and dz are the per-axis differences between the value from each getter and the
        // matching stored field.
        double dx = entity.m_20185_() - entity.f_19790_;
        double dy = entity.m_20186_() - entity.f_19791_;
        double dz = entity.m_20189_() - entity.f_19792_;
        // The bounding box is first expanded by the delta through m_82363_, then shifted below.
        AABB delta = entity.m_20191_().m_82363_(dx, dy, dz);
        // Entities with a non-null m_20202_, or that implement ITargetEntity, get an extra shift
        // of -2.5 times the delta before the common one.
        if (entity.m_20202_() != null || entity instanceof ITargetEntity) {
            delta = delta.m_82386_(-2.5D * dx, -2.5D * dy, -2.5D * dz);
        }
        // Worked example: with dx = 0.2 and no extra shift, x is shifted by -1.0; with the extra
        // shift it is -0.5 then -1.0, or -1.5 in total.
        cir.setReturnValue(delta.m_82386_(-5.0D * dx, -5.0D * dy, -5.0D * dz));
    }
}

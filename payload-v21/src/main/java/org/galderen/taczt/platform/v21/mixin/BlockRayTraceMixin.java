package org.galderen.taczt.platform.v21.mixin;

import com.tacz.guns.util.block.BlockRayTrace;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.galderen.taczt.platform.v21.raytrace.BulletCollisionMath;
import org.galderen.taczt.platform.v21.raytrace.PassThroughBlockCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The block ray trace checks the configured pass-through blocks against the parsed snapshot
 * instead of matching each block id's string, and clips block boxes with BulletCollisionMath.
 */
@Mixin(value = BlockRayTrace.class, remap = false)
public abstract class BlockRayTraceMixin {
    /**
     * The block id is kept for the following contains check; the placeholder stands in for its
     * string.
     */
    @Redirect(method = "rayTraceBlocks",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/resources/ResourceLocation;toString()Ljava/lang/String;"), require = 1)
    private static String taczt$captureBlockId(ResourceLocation id) {
        return PassThroughBlockCache.capture(id);
    }

    @Redirect(method = "rayTraceBlocks", at = @At(value = "INVOKE", target = "Ljava/util/List;contains(Ljava/lang/Object;)Z"), require = 1)
    private static boolean taczt$passesThrough(List<String> configuredIds, Object id) {
        return PassThroughBlockCache.contains(configuredIds, id);
    }

    @Redirect(method = "rayTraceBlocks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/AABB;clip(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Ljava/util/Optional;"), require = 1)
    private static Optional<Vec3> taczt$clip(AABB box, Vec3 start, Vec3 end) {
        return BulletCollisionMath.clip(box, start, end);
    }
}

/*
 * Redirects three calls inside the gun mod's rayTraceBlocks. The block id's toString and the later
 * List.contains on the configured pass-through list are replaced as a pair. capture hands
 * PassThroughBlockCache the id and returns the string the surrounding code goes on to use, and
 * contains then receives that value together with the configured list. Block box clipping goes to
 * BulletCollisionMath.
 */
package org.galderen.taczt.platform.forge.mixin;

import com.tacz.guns.util.block.BlockRayTrace;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.galderen.taczt.platform.forge.raytrace.BulletCollisionMath;
import org.galderen.taczt.platform.forge.raytrace.PassThroughBlockCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The block ray trace checks a block's id against the prepared pass-through set instead of
 * turning it into a string for the configured list, and clips block boxes with
 * BulletCollisionMath.
 */
@Mixin(value = BlockRayTrace.class, remap = false)
public abstract class BlockRayTraceMixin {
    /**
     * require = 1 makes the mixin fail to apply if no toString call on a ResourceLocation is found
     * in the method.
     */
    @Redirect(method = "rayTraceBlocks", at = @At(value = "INVOKE", target = "Lnet/minecraft/resources/ResourceLocation;toString()Ljava/lang/String;"), require = 1)
    private static String taczt$captureBlockId(ResourceLocation id) {
        return PassThroughBlockCache.capture(id);
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "rayTraceBlocks", at = @At(value = "INVOKE", target = "Ljava/util/List;contains(Ljava/lang/Object;)Z"), require = 1)
    private static boolean taczt$isPassThrough(List<?> configuredIds, Object id) {
        return PassThroughBlockCache.contains((List<String>) configuredIds, id);
    }

    /**
     * remap = true is set here because AABB.clip is a Minecraft method whose name needs mapping,
     * unlike the class-level remap = false.
     */
    @Redirect(method = "rayTraceBlocks", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;clip(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Ljava/util/Optional;", remap = true), require = 1)
    private static Optional<Vec3> taczt$clip(AABB box, Vec3 from, Vec3 to) {
        return BulletCollisionMath.clip(box, from, to);
    }
}

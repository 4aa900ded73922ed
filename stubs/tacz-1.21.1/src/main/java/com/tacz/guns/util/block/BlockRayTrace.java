// Stand-in for the gun mod's (1.21.1 build) block ray trace: where a bullet's path for one tick first enters a block,
// passing through the blocks the common config names (AmmoConfig.PASS_THROUGH_BLOCKS_2).
package com.tacz.guns.util.block;

import com.tacz.guns.config.common.AmmoConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlockRayTrace {
    private BlockRayTrace() {
    }

    /** The nearest point where the segment enters a full block that bullets do not pass through, if any. */
    public static Optional<Vec3> rayTraceBlocks(Level level, Vec3 start, Vec3 end) {
        Vec3 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int x = (int) Math.floor(Math.min(start.x, end.x)); x <= (int) Math.floor(Math.max(start.x, end.x)); x++) {
            for (int y = (int) Math.floor(Math.min(start.y, end.y)); y <= (int) Math.floor(Math.max(start.y, end.y)); y++) {
                for (int z = (int) Math.floor(Math.min(start.z, end.z)); z <= (int) Math.floor(Math.max(start.z, end.z)); z++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                    if (AmmoConfig.PASS_THROUGH_BLOCKS_2.get().contains(id)) {
                        continue;
                    }
                    Optional<Vec3> hit = new AABB(x, y, z, x + 1, y + 1, z + 1).clip(start, end);
                    if (hit.isPresent()) {
                        Vec3 point = hit.get();
                        double distance = (point.x - start.x) * (point.x - start.x) + (point.y - start.y) * (point.y - start.y)
                                + (point.z - start.z) * (point.z - start.z);
                        if (distance < nearestDistance) {
                            nearest = point;
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(nearest);
    }
}

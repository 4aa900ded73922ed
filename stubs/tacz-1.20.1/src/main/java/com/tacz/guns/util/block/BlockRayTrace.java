// Stand-in for the gun mod's block ray trace (a bullet's path through the blocks of the level), written from the mod's callers:
// the payload's BlockRayTraceMixin works on the block id it turns into a string, the pass-through list it checks that
// string against, and the box clip.
package com.tacz.guns.util.block;

import com.tacz.guns.config.common.AmmoConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlockRayTrace {
    private BlockRayTrace() {
    }

    /** Where the segment from {@code from} to {@code to} first hits a block that is not air or a configured pass-through block. */
    public static Optional<Vec3> rayTraceBlocks(Level level, Vec3 from, Vec3 to) {
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_}, delta = {to.f_82479_ - start[0], to.f_82480_ - start[1], to.f_82481_ - start[2]};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], across = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            cell[axis] = (int) Math.floor(start[axis]);
            step[axis] = (int) Math.signum(delta[axis]);
            across[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / delta[axis]);
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY
                    : ((step[axis] > 0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis]) * across[axis]);
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_()) {
                ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                if (!AmmoConfig.PASS_THROUGH_BLOCKS.get().contains(id.toString())) {
                    Optional<Vec3> hit = new AABB(cell[0], cell[1], cell[2], cell[0] + 1, cell[1] + 1, cell[2] + 1).m_82371_(from, to);
                    if (hit.isPresent()) {
                        return hit;
                    }
                }
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (next[axis] > 1.0) {
                return Optional.empty();
            }
            cell[axis] += step[axis];
            next[axis] += across[axis];
        }
    }
}

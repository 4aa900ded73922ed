// Stand-in for Minecraft 1.21.1's Level (Mojang names), written from the mod's callers: block states by position
// and the entities added to it. No simulation.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    private final RegistryAccess registries;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    /** The state at a position; air where nothing was set. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Stores the state; the flags (neighbour updates, client sync) have nothing to act on here. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return !state.equals(blocks.put(pos, state));
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        return entities.add(entity);
    }

    /** The entities other than except whose boxes meet the area. */
    public List<Entity> getEntities(Entity except, AABB area) {
        return entities.stream().filter(entity -> entity != except && entity.getBoundingBox().intersects(area)).toList();
    }

    /** The entities added, in order, for the frame to draw. */
    public List<Entity> entitiesForRendering() {
        return entities;
    }

}

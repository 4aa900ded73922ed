// Stand-in for Minecraft 1.20.1's Level (SRG member names), written from the mod's callers: a set of
// entities and a sparse block map; no physics, no chunks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Level {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    protected long dayTime;

    /** Live entities (discarded ones are dropped). */
    protected List<Entity> entities() {
        entities.removeIf(Entity::m_213877_);
        return entities;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.contains(entity)) return false;
        return entities.add(entity);
    }

    /** getEntities(except, box): entities whose box intersects {@code box}. */
    public List<Entity> m_45933_(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities()) if (e != except && e.m_20191_().m_82381_(box)) found.add(e);
        return found;
    }

    /** getBlockState: air where no block was set. */
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? net.minecraft.world.level.block.Blocks.f_50016_.m_49966_() : state;
    }

    /** setBlock: air (or null) removes the block; flags are ignored. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = state == null || state.m_60795_() ? blocks.remove(pos) : blocks.put(pos, state);
        return old != state;
    }
}

// Stand-in for Minecraft 1.21.1's ItemFrame (Mojang names), written from the mod's callers: a frame hung in block
// `pos`, facing `direction`, on the block behind it, holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(EntityType.ITEM_FRAME, level);
        this.direction = direction;
        // Flush against the supporting block: 0.46875 from the block centre towards it.
        double d = 0.46875;
        setPos(pos.getX() + 0.5 - direction.getStepX() * d, pos.getY() + 0.5 - direction.getStepY() * d,
                pos.getZ() + 0.5 - direction.getStepZ() * d);
    }

    public void setItem(ItemStack stack, boolean updateNeighbours) {
        item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The way the frame faces, out of its supporting block. */
    public Direction getDirection() {
        return direction;
    }
}

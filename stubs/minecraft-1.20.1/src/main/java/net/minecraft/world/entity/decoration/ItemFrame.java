// Stand-in for Minecraft 1.20.1's ItemFrame (SRG member names), written from the mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(level, 0.75F, 0.75F);
    }

    /** setItem */
    public void m_31805_(ItemStack stack) { item = stack; }

    /** getItem */
    public ItemStack m_31822_() { return item; }
}

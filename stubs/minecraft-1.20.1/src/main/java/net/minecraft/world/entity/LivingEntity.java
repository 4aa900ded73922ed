// Stand-in for Minecraft 1.20.1's LivingEntity (SRG member names), written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.f_41583_;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return mainHand; }
}

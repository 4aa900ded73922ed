// Stand-in for Minecraft 1.20.1's Player (SRG member names), written from the mod's callers.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    /** inventoryMenu */
    public final InventoryMenu f_36095_ = new InventoryMenu();

    protected Player(Level level) { super(null, level); }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** The main hand holds the selected hotbar slot. */
    @Override public ItemStack m_21205_() { return inventory.m_8020_(inventory.f_35977_); }
}

// Stand-in for Minecraft 1.20.1's Inventory (SRG member names), written from the mod's callers:
// 36 main slots (0-8 hotbar), 4 armour slots, 1 offhand slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory {
    /** selected hotbar slot */
    public int f_35977_;
    private final Player player;
    private final ItemStack[] items = new ItemStack[41];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** getItem */
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_; }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.f_41583_ : stack; }

    /** clearContent */
    public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); }
}

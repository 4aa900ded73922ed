// Stand-in for Minecraft 1.21.1's Inventory (Mojang names), written from the mod's callers: 36 slots, the first 9
// the hotbar, `selected` the held hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items[selected] : ItemStack.EMPTY;
    }
}

// Stand-in for Minecraft 1.21.1's InventoryMenu (Mojang names), written from the mod's callers: the player's
// inventory container. The stand-in has no network, so broadcastChanges only records that a sync was asked for.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu {
    private final Inventory inventory;
    private int broadcasts;

    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }

    public void broadcastChanges() {
        broadcasts++;
    }

}

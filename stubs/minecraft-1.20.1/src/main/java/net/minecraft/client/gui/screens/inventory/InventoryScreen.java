// Stand-in for Minecraft 1.20.1's InventoryScreen, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends net.minecraft.client.gui.screens.Screen {
    private final Player player;

    public InventoryScreen(Player player) { this.player = player; }
}

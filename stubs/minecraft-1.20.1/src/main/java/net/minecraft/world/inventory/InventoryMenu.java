// Stand-in for Minecraft 1.20.1's InventoryMenu (SRG member names), written from the mod's callers.
// There is no networking, so broadcasting changes does nothing.
package net.minecraft.world.inventory;

public class InventoryMenu {
    /** broadcastChanges */
    public void m_38946_() {}
}

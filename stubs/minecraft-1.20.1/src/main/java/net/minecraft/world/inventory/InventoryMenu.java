// Stand-in for Minecraft 1.20.1's InventoryMenu (SRG member names), written from the mod's callers.
// Broadcasting changes hands them to the menu's synchronizer (the connection to the client), when there is one.
package net.minecraft.world.inventory;

public class InventoryMenu {
    private Runnable synchronizer = () -> {};

    /** setSynchronizer */
    public void m_150399_(Runnable synchronizer) { this.synchronizer = synchronizer; }

    /** broadcastChanges */
    public void m_38946_() { synchronizer.run(); }
}

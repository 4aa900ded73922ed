// Stand-in for Minecraft 1.20.1's AbstractClientPlayer, written from the mod's callers.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    protected AbstractClientPlayer(ClientLevel level) { super(level); }
}

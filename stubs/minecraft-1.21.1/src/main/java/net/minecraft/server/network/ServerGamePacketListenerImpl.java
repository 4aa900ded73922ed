// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl (Mojang names), written from the mod's callers: the
// server end of a player's connection (no network in the stand-in).
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Moves the player to the position and facing, old position included (no interpolation from the last spot). */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setOldPosAndRot();
    }
}

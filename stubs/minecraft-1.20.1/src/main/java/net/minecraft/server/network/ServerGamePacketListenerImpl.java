// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl (SRG member names), written from the
// mod's callers: teleport moves the player (with its old positions) and sets its rotation.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** teleport(x, y, z, yRot, xRot) */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_6034_(x, y, z);
        player.f_19854_ = player.f_19790_ = x;
        player.f_19855_ = player.f_19791_ = y;
        player.f_19856_ = player.f_19792_ = z;
        player.m_146922_(yRot);
        player.m_146926_(xRot);
        player.f_19859_ = yRot;
        player.f_19860_ = xRot;
    }
}

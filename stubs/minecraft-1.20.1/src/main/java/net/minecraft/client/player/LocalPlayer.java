// Stand-in for Minecraft 1.20.1's LocalPlayer (SRG member names), written from the mod's callers.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalPlayer extends AbstractClientPlayer {
    /** connection */
    public final ClientPacketListener f_108617_;
    private final List<String> chat = new CopyOnWriteArrayList<>();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.f_108617_ = connection;
    }

    /** displayClientMessage(message, actionBar): printed and kept as chat lines. */
    public void m_5661_(Component message, boolean actionBar) {
        chat.add(message.getString());
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public List<String> chat() { return chat; }
}

// Stand-in for Minecraft 1.20.1's ClientPacketListener (SRG member names), written from the mod's
// callers. There is no server connection: commands go to a handler the launcher sets.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private volatile Consumer<String> commandHandler = command -> System.out.println("[command] /" + command);

    public void setCommandHandler(Consumer<String> handler) { commandHandler = handler; }

    /** sendCommand (without the leading slash) */
    public void m_246623_(String command) { commandHandler.accept(command); }
}

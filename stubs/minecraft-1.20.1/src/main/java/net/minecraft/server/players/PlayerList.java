// Stand-in for Minecraft 1.20.1's PlayerList (SRG member names), written from the mod's callers.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    /** placeNewPlayer, reduced to adding it to the list. */
    public void add(ServerPlayer player) { players.put(player.m_20148_(), player); }

    /** getPlayer (null when absent) */
    public ServerPlayer m_11259_(UUID id) { return players.get(id); }
}

// Stand-in for Minecraft 1.21.1's ServerLevel (Mojang names), written from the mod's callers: the server's world
// with its time of day and weather.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private long dayTime;
    private int clearWeatherTime;
    private int weatherTime;
    private boolean raining;
    private boolean thundering;
    private Level client;

    public ServerLevel(MinecraftServer server) {
        super(server.registryAccess());
        this.server = server;
    }

    /**
     * With no network in the stand-in, the client's copy of the level gets each entity added here at once, as the
     * server's entity tracking would send it (players excepted: the client has its own).
     */
    public void sendEntitiesTo(Level client) {
        this.client = client;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        boolean added = super.addFreshEntity(entity);
        if (added && client != null && !(entity instanceof Player)) {
            client.addFreshEntity(entity);
        }
        return added;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

}

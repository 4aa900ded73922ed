// Stand-in for Minecraft 1.20.1's ServerLevel (SRG member names), written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;

public class ServerLevel extends net.minecraft.world.level.Level {
    private final GameRules gameRules = new GameRules();
    private int clearWeatherTime, weatherTime;
    private boolean raining, thundering;

    /** Hands each entity added to the level on to the clients that track it (the integrated client's level). */
    public java.util.function.Consumer<Entity> tracker = entity -> {};

    /** addFreshEntity, tracked by the clients */
    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        tracker.accept(entity);
        return true;
    }

    /** getGameRules */
    public GameRules m_46469_() { return gameRules; }

    /** setDayTime */
    public void m_8615_(long time) { dayTime = time; }

    /** setWeatherParameters(clearTime, weatherTime, raining, thundering) */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return entities(); }
}

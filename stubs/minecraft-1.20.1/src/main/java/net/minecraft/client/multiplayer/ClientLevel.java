// Stand-in for Minecraft 1.20.1's ClientLevel (SRG member names), written from the mod's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;

public class ClientLevel extends net.minecraft.world.level.Level {
    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() { return entities(); }

    /** setDayTime */
    public void m_104746_(long time) { dayTime = time; }
}

// Stand-in for Minecraft 1.20.1's Projectile (SRG member names), written for the gun mod stand-in's bullet entity and its shooter.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /** setOwner: the entity that shot it */
    public void m_5602_(Entity owner) { this.owner = owner; }

    /** getOwner (nullable) */
    public Entity m_19749_() { return owner; }
}

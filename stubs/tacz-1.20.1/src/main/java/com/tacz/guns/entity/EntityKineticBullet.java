// Stand-in for the gun mod's EntityKineticBullet (a fired bullet: which gun, display and ammo, tracer), written from the mod's callers.
package com.tacz.guns.entity;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class EntityKineticBullet extends Projectile {
    private ResourceLocation ammoId;
    private ResourceLocation gunId;
    private ResourceLocation gunDisplayId;
    private boolean tracerAmmo;
    private float[] tracerColorOverride;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
    }

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level, ResourceLocation ammoId,
                               ResourceLocation gunId, ResourceLocation gunDisplayId, boolean tracerAmmo, float[] tracerColorOverride) {
        this(type, level);
        this.ammoId = ammoId;
        this.gunId = gunId;
        this.gunDisplayId = gunDisplayId;
        this.tracerAmmo = tracerAmmo;
        this.tracerColorOverride = tracerColorOverride;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public ResourceLocation getGunDisplayId() {
        return gunDisplayId;
    }

    public boolean isTracerAmmo() {
        return tracerAmmo;
    }

    public Optional<float[]> getTracerColorOverride() {
        return Optional.ofNullable(tracerColorOverride);
    }
}

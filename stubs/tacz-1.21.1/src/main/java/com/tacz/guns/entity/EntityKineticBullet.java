// Stand-in for the gun mod's (1.21.1 build) EntityKineticBullet: a fired bullet, knowing its ammo, gun and tracer look.
package com.tacz.guns.entity;

import com.tacz.guns.util.HitboxHelper;
import com.tacz.guns.util.block.BlockRayTrace;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Entity {
    public static final EntityType<EntityKineticBullet> TYPE = new EntityType<>();

    private final ResourceLocation ammoId;
    private final ResourceLocation gunId;
    private final ResourceLocation gunDisplayId;
    private final boolean tracerAmmo;
    private final float[] tracerColorOverride;

    /** tracerColorOverride may be null: the gun's or the ammo's colour is used then. */
    public EntityKineticBullet(Level level, ResourceLocation ammoId, ResourceLocation gunId,
                               ResourceLocation gunDisplayId, boolean tracerAmmo, float[] tracerColorOverride) {
        super(TYPE, level);
        this.ammoId = ammoId;
        this.gunId = gunId;
        this.gunDisplayId = gunDisplayId;
        this.tracerAmmo = tracerAmmo;
        this.tracerColorOverride = tracerColorOverride;
    }

    /**
     * One tick of flight: the bullet moves by its motion, stopping where its path first enters a block it does not pass
     * through or the hit box of an entity near its path, whichever comes first.
     */
    @Override
    public void tick() {
        super.tick();
        Vec3 start = new Vec3(getX(), getY(), getZ());
        Vec3 motion = getDeltaMovement();
        Vec3 end = start.add(motion.x, motion.y, motion.z);
        Optional<Vec3> hit = BlockRayTrace.rayTraceBlocks(level(), start, end);
        if (hit.isPresent()) {
            end = hit.get();
        }
        // Each entity near the path up to there is tested against the hit box the gun mod gives it (this stand-in's
        // rounds have no shooter); a hit shortens the path, so the last one found is the nearest.
        for (Entity entity : level().getEntities(this, new AABB(start.x, start.y, start.z, end.x, end.y, end.z).inflate(1.0))) {
            Optional<Vec3> entityHit = HitboxHelper.getFixedBoundingBox(entity, null).clip(start, end);
            if (entityHit.isPresent()) {
                hit = entityHit;
                end = entityHit.get();
            }
        }
        if (hit.isPresent()) {
            setDeltaMovement(Vec3.ZERO);
        }
        setPos(end.x, end.y, end.z);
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

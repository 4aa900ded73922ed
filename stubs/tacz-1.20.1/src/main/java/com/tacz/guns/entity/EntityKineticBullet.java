// Stand-in for the gun mod's EntityKineticBullet (a fired bullet: which gun, display and ammo, tracer, and its flight), written
// from the mod's callers.
package com.tacz.guns.entity;

import com.tacz.guns.util.HitboxHelper;
import com.tacz.guns.util.block.BlockRayTrace;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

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

    /**
     * One tick of flight: the bullet moves by its motion, stopping where its path first enters a block it does not pass
     * through or the hit box of an entity within a block of its path (other than its shooter).
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 start = new Vec3(m_20185_(), m_20186_(), m_20189_());
        Vec3 end = start.m_82520_(m_20184_().f_82479_, m_20184_().f_82480_, m_20184_().f_82481_);
        Vec3 hit = BlockRayTrace.rayTraceBlocks(m_9236_(), start, end).orElse(null);
        AABB near = new AABB(start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_).m_82400_(1.0);
        for (Entity entity : m_9236_().m_45933_(this, near)) {
            Optional<Vec3> onEntity = entity == m_19749_() ? Optional.empty() : HitboxHelper.getFixedBoundingBox(entity, m_19749_()).m_82371_(start, end);
            if (onEntity.isPresent() && (hit == null || start.m_82557_(onEntity.get()) < start.m_82557_(hit))) {
                hit = onEntity.get();
            }
        }
        if (hit != null) {
            end = hit;
            m_20256_(Vec3.f_82478_);
        }
        m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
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

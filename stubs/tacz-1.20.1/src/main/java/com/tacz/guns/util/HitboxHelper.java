// Stand-in for the gun mod's HitboxHelper (the box a bullet is tested against), written from the mod's callers.
package com.tacz.guns.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class HitboxHelper {
    private HitboxHelper() {
    }

    /** The entity's current bounding box. */
    public static AABB getFixedBoundingBox(Entity entity, Entity owner) {
        return entity.m_20191_();
    }
}

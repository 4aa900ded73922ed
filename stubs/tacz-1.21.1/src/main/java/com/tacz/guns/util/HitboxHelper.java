// Stand-in for the gun mod's (1.21.1 build) HitboxHelper: the box a bullet tests against a target.
package com.tacz.guns.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class HitboxHelper {
    private HitboxHelper() {
    }

    /** The target's current bounding box (this stand-in does no latency compensation for the shooter). */
    public static AABB getFixedBoundingBox(Entity target, Entity shooter) {
        return target.getBoundingBox();
    }
}

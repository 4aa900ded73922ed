// Stand-in for the gun mod's IGunOperator (gun state of a living entity: reloading), written from the mod's callers.
package com.tacz.guns.api.entity;

import com.tacz.guns.entity.shooter.ShooterState;

import net.minecraft.world.entity.LivingEntity;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return ShooterState.of(entity);
    }

    /** The reload phase as last synchronised; a finished reload has already filled the held gun. */
    ReloadState getSynReloadState();
}

// Stand-in for the gun mod's per-entity shooter state (reload timing, last shot), written from the mod's callers.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.index.ClientGunIndex;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ShooterState implements IGunOperator {
    /** Reload times in milliseconds, with and without a round left in the gun. */
    public static final long TACTICAL_RELOAD_MILLIS = 2000L, EMPTY_RELOAD_MILLIS = 2500L;
    private static final Map<LivingEntity, ShooterState> STATES = new WeakHashMap<>();

    private final LivingEntity entity;
    private ReloadState.StateType reloadType = ReloadState.StateType.NOT_RELOADING;
    private long reloadEndMillis;
    private ItemStack reloadingGun;
    public long lastShootMillis;

    private ShooterState(LivingEntity entity) {
        this.entity = entity;
    }

    public static synchronized ShooterState of(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, ShooterState::new);
    }

    /** Starts a reload of the held gun unless one runs or the magazine is full. */
    public boolean startReload() {
        ItemStack stack = entity.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null || getSynReloadState().getStateType().isReloading()) {
            return false;
        }
        int capacity = TimelessAPI.getClientGunIndex(gun.getGunId(stack)).map(ClientGunIndex::getGunData).map(data -> data.getAmmoAmount()).orElse(0);
        if (gun.getCurrentAmmoCount(stack) >= capacity) {
            return false;
        }
        boolean empty = gun.getCurrentAmmoCount(stack) == 0 && !gun.hasBulletInBarrel(stack);
        reloadType = empty ? ReloadState.StateType.EMPTY_RELOAD_FEEDING : ReloadState.StateType.TACTICAL_RELOAD_FEEDING;
        reloadEndMillis = System.currentTimeMillis() + (empty ? EMPTY_RELOAD_MILLIS : TACTICAL_RELOAD_MILLIS);
        reloadingGun = stack;
        return true;
    }

    @Override
    public ReloadState getSynReloadState() {
        if (!reloadType.isReloading()) {
            return ReloadState.NOT_RELOADING;
        }
        long left = reloadEndMillis - System.currentTimeMillis();
        if (left > 0) {
            return new ReloadState(reloadType);
        }
        finishReload();
        return ReloadState.NOT_RELOADING;
    }

    /** Fills the magazine of the gun that was reloaded; an empty reload also chambers a round. */
    private void finishReload() {
        IGun gun = IGun.getIGunOrNull(reloadingGun);
        if (gun != null) {
            int capacity = TimelessAPI.getClientGunIndex(gun.getGunId(reloadingGun)).map(ClientGunIndex::getGunData).map(data -> data.getAmmoAmount()).orElse(0);
            boolean empty = reloadType == ReloadState.StateType.EMPTY_RELOAD_FEEDING;
            gun.setCurrentAmmoCount(reloadingGun, empty ? capacity - 1 : capacity);
            gun.setBulletInBarrel(reloadingGun, true);
        }
        reloadType = ReloadState.StateType.NOT_RELOADING;
        reloadingGun = null;
    }
}

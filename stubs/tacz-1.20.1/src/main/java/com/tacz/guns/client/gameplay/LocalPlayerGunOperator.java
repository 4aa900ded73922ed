// Stand-in for the gun mod's local-player gun operations (shoot, bolt, reload, aim), written from the mod's callers.
package com.tacz.guns.client.gameplay;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.entity.shooter.ShooterState;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class LocalPlayerGunOperator implements IClientPlayerGunOperator {
    /** Seconds from hip to full aim. */
    public static final float AIM_SECONDS = 0.25F;
    private static final Map<LocalPlayer, LocalPlayerGunOperator> OPERATORS = new WeakHashMap<>();

    private final LocalPlayer player;
    private boolean aiming;
    private float aimFrom;
    private long aimChangedNanos = System.nanoTime();

    private LocalPlayerGunOperator(LocalPlayer player) {
        this.player = player;
    }

    public static synchronized LocalPlayerGunOperator of(LocalPlayer player) {
        return OPERATORS.computeIfAbsent(player, LocalPlayerGunOperator::new);
    }

    /** Fires the held gun: spends the chambered round and chambers the next from the magazine. */
    @Override
    public ShootResult shoot() {
        ItemStack stack = player.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        Optional<GunData> data = gun == null ? Optional.empty() : TimelessAPI.getClientGunIndex(gun.getGunId(stack)).map(ClientGunIndex::getGunData);
        if (data.isEmpty()) {
            return ShootResult.NOT_GUN;
        }
        // This stub checks only reloading, rate of fire, heat and the chamber before firing, and
        // then changes the ammo on the client stack itself; the gun mod refuses more cases, such
        // as a gun that is still being drawn or bolted.
        ShooterState state = ShooterState.of(player);
        if (state.getSynReloadState().getStateType().isReloading()) {
            return ShootResult.IS_RELOADING;
        }
        long now = System.currentTimeMillis();
        if (now - state.lastShootMillis < 60_000L / data.get().getRoundsPerMinute()) {
            return ShootResult.COOL_DOWN;
        }
        if (data.get().getHeatMax() > 0 && gun.getHeatAmount(stack) >= data.get().getHeatMax()) {
            return ShootResult.OVERHEATED;
        }
        if (!gun.hasBulletInBarrel(stack)) {
            return ShootResult.NO_AMMO;
        }
        int ammo = gun.getCurrentAmmoCount(stack);
        gun.setBulletInBarrel(stack, ammo > 0);
        gun.setCurrentAmmoCount(stack, ammo - 1);
        state.lastShootMillis = now;
        trigger(stack, "shoot");
        return ShootResult.SUCCESS;
    }

    /** Chambers a round from the magazine when the chamber is empty. */
    @Override
    public void bolt() {
        ItemStack stack = player.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun != null && !gun.hasBulletInBarrel(stack) && gun.getCurrentAmmoCount(stack) > 0) {
            gun.setCurrentAmmoCount(stack, gun.getCurrentAmmoCount(stack) - 1);
            gun.setBulletInBarrel(stack, true);
            trigger(stack, "bolt");
        }
    }

    @Override
    public void reload() {
        if (ShooterState.of(player).startReload()) {
            trigger(player.m_21205_(), "reload");
        }
    }

    @Override
    public void aim(boolean isAim) {
        if (isAim != aiming) {
            aimFrom = getClientAimingProgress(1.0F);
            aiming = isAim;
            aimChangedNanos = System.nanoTime();
        }
    }

    /** Moves linearly towards 1 while aiming and towards 0 otherwise. */
    @Override
    public float getClientAimingProgress(float partialTicks) {
        // The partialTicks argument is ignored in this stub, and every gun takes the fixed
        // AIM_SECONDS to aim. The gun mod lerps between the last two tick values by partialTicks
        // and takes the aim time from the gun's data.
        float step = (System.nanoTime() - aimChangedNanos) / 1.0e9F / AIM_SECONDS;
        return aiming ? Math.min(1.0F, aimFrom + step) : Math.max(0.0F, aimFrom - step);
    }

    private static void trigger(ItemStack stack, String input) {
        TimelessAPI.getGunDisplay(stack).map(GunDisplayInstance::getAnimationStateMachine).ifPresent(machine -> machine.trigger(input));
    }
}

// Stand-in for the gun mod's GunAnimationStateContext (gun state read by the gun's animation state machine), written from the mod's callers.
package com.tacz.guns.client.animation.statemachine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;

public class GunAnimationStateContext extends ItemAnimationStateContext {
    private IGun iGun;
    private GunDisplayInstance display;
    private GunData gunData;

    /** Resolves the gun, its display and its data from the stack (all null for a non-gun stack). */
    public void setCurrentGunItem(ItemStack stack) {
        setCurrentItem(stack);
        iGun = IGun.getIGunOrNull(stack);
        display = iGun == null ? null : TimelessAPI.getGunDisplay(stack).orElse(null);
        gunData = iGun == null ? null : TimelessAPI.getClientGunIndex(iGun.getGunId(stack)).map(ClientGunIndex::getGunData).orElse(null);
    }

    public <T> Optional<T> processGunData(BiFunction<IGun, GunDisplayInstance, T> processor) {
        if (iGun == null || display == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(processor.apply(iGun, display));
    }

    public boolean isOverHeat() {
        return gunData.getHeatMax() > 0 && iGun.getHeatAmount(currentItem) >= gunData.getHeatMax();
    }

    public float getHeatProgress() {
        return gunData.getHeatMax() > 0 ? Math.min(1.0F, iGun.getHeatAmount(currentItem) / (float) gunData.getHeatMax()) : 0.0F;
    }

    /** Milliseconds between two shots at the gun's rate of fire. */
    public long getShootInterval() {
        return 60_000L / gunData.getRoundsPerMinute();
    }

    /** The slide stays back once a gun that feeds from a magazine is empty. */
    public boolean shouldSlide() {
        return gunData.getAmmoAmount() > 0 && iGun.getCurrentAmmoCount(currentItem) <= 0 && !iGun.hasBulletInBarrel(currentItem);
    }
}

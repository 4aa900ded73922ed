// Stand-in for the gun mod's (1.21.1 build) GunAnimationStateContext: what a gun's animation scripts see, read from the gun's data
// and the drawn stack. gunData is null until the gun's data is known.
package com.tacz.guns.client.animation.statemachine;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;
import java.util.function.BiFunction;

public class GunAnimationStateContext extends ItemAnimationStateContext {
    private GunData gunData;
    private GunDisplayInstance display;

    public void setGun(GunData gunData, GunDisplayInstance display) {
        this.gunData = gunData;
        this.display = display;
    }

    public <T> Optional<T> processGunData(BiFunction<IGun, GunDisplayInstance, T> processorFunc) {
        if (gunData != null && display != null && currentItem.getItem() instanceof IGun gun) {
            return Optional.ofNullable(processorFunc.apply(gun, display));
        }
        return Optional.empty();
    }

    public boolean isOverHeat() {
        return gunData.getHeatMax() > 0 && heat() >= gunData.getHeatMax();
    }

    public float getHeatProgress() {
        return gunData.getHeatMax() > 0 ? Math.min(1.0F, heat() / gunData.getHeatMax()) : 0.0F;
    }

    /** Milliseconds between shots. */
    public long getShootInterval() {
        return 60_000L / Math.max(1, gunData.getRoundsPerMinute());
    }

    /** The slide stays back when a slide-lock gun is empty. */
    public boolean shouldSlide() {
        return gunData.hasSlideLock() && currentItem.getItem() instanceof IGun gun
                && gun.getCurrentAmmoCount(currentItem) == 0;
    }

    private float heat() {
        return currentItem.getItem() instanceof IGun gun ? gun.getHeatAmount(currentItem) : 0.0F;
    }
}

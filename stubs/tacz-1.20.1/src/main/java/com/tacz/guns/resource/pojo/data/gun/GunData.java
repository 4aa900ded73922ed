// Stand-in for the gun mod's GunData (a gun's gameplay data from its gun pack), written from the mod's callers.
package com.tacz.guns.resource.pojo.data.gun;

public class GunData {
    private final int ammoAmount;
    private final int roundsPerMinute;
    /** Heat at which the gun overheats; 0 for a gun without heat. */
    private final int heatMax;

    public GunData(int ammoAmount, int roundsPerMinute, int heatMax) {
        this.ammoAmount = ammoAmount;
        this.roundsPerMinute = roundsPerMinute;
        this.heatMax = heatMax;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public int getRoundsPerMinute() {
        return roundsPerMinute;
    }

    public int getHeatMax() {
        return heatMax;
    }
}

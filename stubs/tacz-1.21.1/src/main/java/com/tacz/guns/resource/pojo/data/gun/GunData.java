// Stand-in for the gun mod's (1.21.1 build) GunData: a gun's common data (fire rate, heat limit, slide lock).
package com.tacz.guns.resource.pojo.data.gun;

public class GunData {
    private final int roundsPerMinute;
    private final float heatMax;
    private final boolean slideLock;

    /** heatMax 0 means the gun does not heat up. */
    public GunData(int roundsPerMinute, float heatMax, boolean slideLock) {
        this.roundsPerMinute = roundsPerMinute;
        this.heatMax = heatMax;
        this.slideLock = slideLock;
    }

    public int getRoundsPerMinute() {
        return roundsPerMinute;
    }

    public float getHeatMax() {
        return heatMax;
    }

    public boolean hasSlideLock() {
        return slideLock;
    }
}

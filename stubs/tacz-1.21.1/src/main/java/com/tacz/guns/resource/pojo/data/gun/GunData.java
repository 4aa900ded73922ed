// Stand-in for the gun mod's (1.21.1 build) GunData: a gun's common data (fire rate, heat limit, slide lock), read from its
// gun pack's data file by Gson.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;

public class GunData {
    @SerializedName("rounds_per_minute")
    private final int roundsPerMinute;
    @SerializedName("heat_max")
    private final float heatMax;
    @SerializedName("slide_lock")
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

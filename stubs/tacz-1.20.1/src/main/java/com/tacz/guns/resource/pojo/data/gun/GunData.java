// Stand-in for the gun mod's GunData (a gun's gameplay data from its gun pack), written from the mod's callers.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

    /** A gun's data file, {"ammo": {"amount": n}, "fire": {"rpm": n}, "heat": {"max": n}}; null for none. */
    public static GunData of(JsonElement file) {
        if (file == null) {
            return null;
        }
        JsonObject json = file.getAsJsonObject();
        return new GunData(json.getAsJsonObject("ammo").get("amount").getAsInt(), json.getAsJsonObject("fire").get("rpm").getAsInt(),
                json.getAsJsonObject("heat").get("max").getAsInt());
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

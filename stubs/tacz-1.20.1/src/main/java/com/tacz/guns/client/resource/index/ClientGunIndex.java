// Stand-in for the gun mod's ClientGunIndex (a loaded gun: its default display and data), written from the mod's callers.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class ClientGunIndex {
    private final ResourceLocation displayId;
    private final Supplier<GunData> gunData;

    /** The data is looked up each time it is asked for (null while the gun packs' data has none for the gun). */
    public ClientGunIndex(ResourceLocation displayId, Supplier<GunData> gunData) {
        this.displayId = displayId;
        this.gunData = gunData;
    }

    public ResourceLocation getDisplayId() {
        return displayId;
    }

    public GunData getGunData() {
        return gunData.get();
    }
}

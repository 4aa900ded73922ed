// Stand-in for the gun mod's ClientGunIndex (a loaded gun: its default display and data), written from the mod's callers.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.resource.pojo.data.gun.GunData;

import net.minecraft.resources.ResourceLocation;

public class ClientGunIndex {
    private final ResourceLocation displayId;
    private final GunData gunData;

    public ClientGunIndex(ResourceLocation displayId, GunData gunData) {
        this.displayId = displayId;
        this.gunData = gunData;
    }

    public ResourceLocation getDisplayId() {
        return displayId;
    }

    public GunData getGunData() {
        return gunData;
    }
}

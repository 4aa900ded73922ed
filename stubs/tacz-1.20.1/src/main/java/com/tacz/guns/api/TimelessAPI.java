// Stand-in for the gun mod's TimelessAPI (look-ups of the loaded gun pack indexes), written from the mod's callers.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TimelessAPI {
    private TimelessAPI() {
    }

    /** The display with that id, else the default display of the gun. */
    public static Optional<GunDisplayInstance> getGunDisplay(ResourceLocation displayId, ResourceLocation gunId) {
        GunDisplayInstance display = ClientIndexManager.GUN_DISPLAY.get(displayId);
        if (display != null) {
            return Optional.of(display);
        }
        ClientGunIndex index = ClientIndexManager.GUN_INDEX.get(gunId);
        return index == null ? Optional.empty() : Optional.ofNullable(ClientIndexManager.GUN_DISPLAY.get(index.getDisplayId()));
    }

    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return gun == null ? Optional.empty() : getGunDisplay(gun.getGunDisplayId(stack), gun.getGunId(stack));
    }

    public static Optional<ClientGunIndex> getClientGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(ClientIndexManager.GUN_INDEX.get(gunId));
    }

    public static Optional<ClientAmmoIndex> getClientAmmoIndex(ResourceLocation ammoId) {
        return Optional.ofNullable(ClientIndexManager.AMMO_INDEX.get(ammoId));
    }

    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(ClientIndexManager.ATTACHMENT_INDEX.get(attachmentId));
    }
}

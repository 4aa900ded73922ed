// Stand-in for the gun mod's (1.21.1 build) TimelessAPI: client lookups of gun displays and ammo / attachment indexes.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TimelessAPI {
    private TimelessAPI() {
    }

    /** The display with displayId, else the gun's own display (registered under the gun id). */
    public static Optional<GunDisplayInstance> getGunDisplay(ResourceLocation displayId, ResourceLocation gunId) {
        GunDisplayInstance display = ClientIndexManager.gunDisplay(displayId);
        return Optional.ofNullable(display != null ? display : ClientIndexManager.gunDisplay(gunId));
    }

    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        if (!(stack.getItem() instanceof IGun gun)) {
            return Optional.empty();
        }
        ResourceLocation gunId = gun.getGunId(stack);
        return getGunDisplay(gunId, gunId);
    }

    public static Optional<ClientAmmoIndex> getClientAmmoIndex(ResourceLocation ammoId) {
        return Optional.ofNullable(ClientIndexManager.ammo(ammoId));
    }

    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(ClientIndexManager.attachment(attachmentId));
    }
}

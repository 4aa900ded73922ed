// Stand-in for the gun mod's (1.21.1 build) ClientIndexManager: the client indexes of guns, ammo and attachments. Packs stage
// their entries; reload() swaps the staged set in as the live one.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ClientIndexManager {
    private static final Map<ResourceLocation, GunDisplayInstance> STAGED_DISPLAYS = new HashMap<>();
    private static final Map<ResourceLocation, ClientAmmoIndex> STAGED_AMMO = new HashMap<>();
    private static final Map<ResourceLocation, ClientAttachmentIndex> STAGED_ATTACHMENTS = new HashMap<>();
    private static volatile Map<ResourceLocation, GunDisplayInstance> gunDisplays = Map.of();
    private static volatile Map<ResourceLocation, ClientAmmoIndex> ammoIndex = Map.of();
    private static volatile Map<ResourceLocation, ClientAttachmentIndex> attachmentIndex = Map.of();

    private ClientIndexManager() {
    }

    public static synchronized void stageGunDisplay(ResourceLocation id, GunDisplayInstance display) {
        STAGED_DISPLAYS.put(id, display);
    }

    public static synchronized void stageAmmo(ResourceLocation id, ClientAmmoIndex index) {
        STAGED_AMMO.put(id, index);
    }

    public static synchronized void stageAttachment(ResourceLocation id, ClientAttachmentIndex index) {
        STAGED_ATTACHMENTS.put(id, index);
    }

    public static synchronized void reload() {
        gunDisplays = Map.copyOf(STAGED_DISPLAYS);
        ammoIndex = Map.copyOf(STAGED_AMMO);
        attachmentIndex = Map.copyOf(STAGED_ATTACHMENTS);
    }

    /** Live entries; null ids and unknown ids give null. */
    public static GunDisplayInstance gunDisplay(ResourceLocation id) {
        return id == null ? null : gunDisplays.get(id);
    }

    public static ClientAmmoIndex ammo(ResourceLocation id) {
        return id == null ? null : ammoIndex.get(id);
    }

    public static ClientAttachmentIndex attachment(ResourceLocation id) {
        return id == null ? null : attachmentIndex.get(id);
    }
}

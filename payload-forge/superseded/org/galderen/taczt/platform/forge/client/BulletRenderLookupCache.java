/*
 * Memoises TimelessAPI lookups of gun displays, ammo indexes and attachment indexes by
 * ResourceLocation, including empty Optional results, so a missing entry is not asked for again.
 * While RenderReloadLifecycle reports a reload, every lookup goes straight to TimelessAPI and
 * nothing is stored. Each cache stops accepting new keys at 512 entries instead of evicting; clear
 * empties all three and resets the display count. The maps are plain HashMaps with no
 * synchronisation.
 */
package org.galderen.taczt.platform.forge.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class BulletRenderLookupCache {
    private static final int MAX_DISPLAY_ENTRIES = 512;
    private static final int MAX_AMMO_ENTRIES = 512;
    private static final int MAX_ATTACHMENT_ENTRIES = 512;

    /**
     * Two-level map keyed by display id, then gun id; its cap is tracked by displayEntries, since
     * the outer map's size counts only display ids.
     */
    private static final Map<ResourceLocation, Map<ResourceLocation, Optional<GunDisplayInstance>>> DISPLAY_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, Optional<ClientAmmoIndex>> AMMO_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, Optional<ClientAttachmentIndex>> ATTACHMENT_CACHE = new HashMap<>();
    /**
     * Counts gun-level entries across all inner maps; reset only by clear.
     */
    private static int displayEntries;

    private BulletRenderLookupCache() {
    }

    public static Optional<GunDisplayInstance> getGunDisplay(ResourceLocation displayId, ResourceLocation gunId) {
        // Bypassing during a reload means no result fetched mid-reload is stored.
        if (RenderReloadLifecycle.isReloading()) {
            return TimelessAPI.getGunDisplay(displayId, gunId);
        }
        Map<ResourceLocation, Optional<GunDisplayInstance>> byGun = DISPLAY_CACHE.get(displayId);
        if (byGun != null) {
            Optional<GunDisplayInstance> cached = byGun.get(gunId);
            // A null from get means not cached; a cached Optional.empty() counts as a hit and is
            // returned as is.
            if (cached != null) {
                return cached;
            }
        }

        Optional<GunDisplayInstance> resolved = TimelessAPI.getGunDisplay(displayId, gunId);
        // Past the cap the result is still returned, just not stored, so every uncached pair goes
        // to TimelessAPI on each call.
        if (displayEntries < MAX_DISPLAY_ENTRIES) {
            if (byGun == null) {
                byGun = new HashMap<>();
                DISPLAY_CACHE.put(displayId, byGun);
            }
            // Only a new key increments the count, keeping displayEntries equal to the stored
            // pairs.
            if (!byGun.containsKey(gunId)) {
                byGun.put(gunId, resolved);
                displayEntries++;
            }
        }
        return resolved;
    }

    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        // Stacks without an IGun, or missing either id, use TimelessAPI's stack lookup and are not
        // cached.
        if (gun == null) {
            return TimelessAPI.getGunDisplay(stack);
        }
        ResourceLocation displayId = gun.getGunDisplayId(stack);
        ResourceLocation gunId = gun.getGunId(stack);
        if (displayId == null || gunId == null) {
            return TimelessAPI.getGunDisplay(stack);
        }
        return getGunDisplay(displayId, gunId);
    }

    public static Optional<ClientAmmoIndex> getAmmoIndex(ResourceLocation ammoId) {
        if (RenderReloadLifecycle.isReloading()) {
            return TimelessAPI.getClientAmmoIndex(ammoId);
        }
        Optional<ClientAmmoIndex> cached = AMMO_CACHE.get(ammoId);
        if (cached != null) {
            return cached;
        }
        Optional<ClientAmmoIndex> resolved = TimelessAPI.getClientAmmoIndex(ammoId);
        // Unlike displays, the ammo and attachment caps use the map's own size, since these maps
        // are single-level.
        if (AMMO_CACHE.size() < MAX_AMMO_ENTRIES) {
            AMMO_CACHE.put(ammoId, resolved);
        }
        return resolved;
    }

    public static Optional<ClientAttachmentIndex> getAttachmentIndex(ResourceLocation attachmentId) {
        if (RenderReloadLifecycle.isReloading()) {
            return TimelessAPI.getClientAttachmentIndex(attachmentId);
        }
        Optional<ClientAttachmentIndex> cached = ATTACHMENT_CACHE.get(attachmentId);
        if (cached != null) {
            return cached;
        }
        Optional<ClientAttachmentIndex> resolved = TimelessAPI.getClientAttachmentIndex(attachmentId);
        if (ATTACHMENT_CACHE.size() < MAX_ATTACHMENT_ENTRIES) {
            ATTACHMENT_CACHE.put(attachmentId, resolved);
        }
        return resolved;
    }

    public static void clear() {
        DISPLAY_CACHE.clear();
        AMMO_CACHE.clear();
        ATTACHMENT_CACHE.clear();
        displayEntries = 0;
    }
}

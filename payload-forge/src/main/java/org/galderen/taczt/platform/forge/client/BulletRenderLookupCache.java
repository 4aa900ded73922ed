/*
 * Memoises TimelessAPI lookups for gun displays, ammo indexes and attachment indexes in three
 * plain HashMaps. Results are cached only for calls on the render thread while
 * RenderReloadLifecycle reports no reload; every other call goes straight to TimelessAPI. Only
 * present results are stored, each map stops growing at 512 entries without evicting, and clear
 * empties all three.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.TimelessAPI;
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
     * Two levels, display id then gun id, with one shared 512 limit counted by displayEntries over
     * all inner maps rather than per display.
     */
    private static final Map<ResourceLocation, Map<ResourceLocation, Optional<GunDisplayInstance>>> DISPLAY_CACHE =
            new HashMap<>();
    private static final Map<ResourceLocation, Optional<ClientAmmoIndex>> AMMO_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, Optional<ClientAttachmentIndex>> ATTACHMENT_CACHE = new HashMap<>();

    private static int displayEntries;

    private BulletRenderLookupCache() {
    }

    public static Optional<GunDisplayInstance> getGunDisplay(ResourceLocation displayId, ResourceLocation gunId) {
        // The cache is skipped entirely here, with no read and no write, which keeps these
        // HashMaps off other threads and stops a reload from caching results that are about to
        // change.
        if (RenderReloadLifecycle.isReloading() || !RenderSystem.isOnRenderThread()) {
            return TimelessAPI.getGunDisplay(displayId, gunId);
        }
        Map<ResourceLocation, Optional<GunDisplayInstance>> byGun = DISPLAY_CACHE.get(displayId);
        if (byGun != null) {
            Optional<GunDisplayInstance> cached = byGun.get(gunId);
            // A null here means no entry was stored; stored values are never empty Optionals, so a
            // missing display is looked up again on every call.
            if (cached != null) {
                return cached;
            }
        }
        Optional<GunDisplayInstance> resolved = TimelessAPI.getGunDisplay(displayId, gunId);
        // Once 512 display entries exist, new pairs are still resolved but never stored, until
        // clear resets the count.
        if (resolved.isPresent() && displayEntries < MAX_DISPLAY_ENTRIES) {
            if (byGun == null) {
                byGun = new HashMap<>();
                DISPLAY_CACHE.put(displayId, byGun);
            }
            // Guards the count so that it only grows when a new gun id is actually added to this
            // display's map.
            if (!byGun.containsKey(gunId)) {
                byGun.put(gunId, resolved);
                displayEntries++;
            }
        }
        return resolved;
    }

    /**
     * The stack overload always delegates and never uses the cache.
     */
    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack);
    }

    public static Optional<ClientAmmoIndex> getAmmoIndex(ResourceLocation ammoId) {
        if (RenderReloadLifecycle.isReloading() || !RenderSystem.isOnRenderThread()) {
            return TimelessAPI.getClientAmmoIndex(ammoId);
        }
        Optional<ClientAmmoIndex> cached = AMMO_CACHE.get(ammoId);
        if (cached != null) {
            return cached;
        }
        Optional<ClientAmmoIndex> resolved = TimelessAPI.getClientAmmoIndex(ammoId);
        cachePresent(AMMO_CACHE, ammoId, resolved, MAX_AMMO_ENTRIES);
        return resolved;
    }

    public static Optional<ClientAttachmentIndex> getAttachmentIndex(ResourceLocation attachmentId) {
        if (RenderReloadLifecycle.isReloading() || !RenderSystem.isOnRenderThread()) {
            return TimelessAPI.getClientAttachmentIndex(attachmentId);
        }
        Optional<ClientAttachmentIndex> cached = ATTACHMENT_CACHE.get(attachmentId);
        if (cached != null) {
            return cached;
        }
        Optional<ClientAttachmentIndex> resolved = TimelessAPI.getClientAttachmentIndex(attachmentId);
        cachePresent(ATTACHMENT_CACHE, attachmentId, resolved, MAX_ATTACHMENT_ENTRIES);
        return resolved;
    }

    /**
     * Returns whether the value was stored; it refuses empty results, a full map or an existing
     * key, so the first cached value for a key stays until clear.
     */
    static <K, V> boolean cachePresent(Map<K, Optional<V>> cache, K key, Optional<V> value, int limit) {
        if (value.isEmpty() || cache.size() >= limit || cache.containsKey(key)) {
            return false;
        }
        cache.put(key, value);
        return true;
    }

    public static void clear() {
        DISPLAY_CACHE.clear();
        AMMO_CACHE.clear();
        ATTACHMENT_CACHE.clear();
        // Resetting the counter together with the maps lets display caching start again from zero
        // after a clear.
        displayEntries = 0;
    }
}

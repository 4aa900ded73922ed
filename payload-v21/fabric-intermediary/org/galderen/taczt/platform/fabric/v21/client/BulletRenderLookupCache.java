/*
 * Memoizes TimelessAPI lookups of gun displays, ammo indices and attachment indices keyed by
 * class_2960 ids. Caching happens only on the render thread, and only while RenderReloadLifecycle
 * does not report a reload; otherwise each call goes straight to TimelessAPI. Only present results
 * are stored, so a missing id is resolved again on every call. Each cache stops accepting entries
 * at 512 and never evicts; clear empties all three.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

public final class BulletRenderLookupCache {
    private static final int MAX_DISPLAY_ENTRIES = 512;
    private static final int MAX_AMMO_ENTRIES = 512;
    private static final int MAX_ATTACHMENT_ENTRIES = 512;

    private static final Map<class_2960, Map<class_2960, Optional<GunDisplayInstance>>> DISPLAY_CACHE = new HashMap<>();
    private static final Map<class_2960, Optional<ClientAmmoIndex>> AMMO_CACHE = new HashMap<>();
    private static final Map<class_2960, Optional<ClientAttachmentIndex>> ATTACHMENT_CACHE = new HashMap<>();
    /**
     * Counts display entries across all inner maps, because DISPLAY_CACHE.size() counts only
     * display ids. It is reset only by clear.
     */
    private static int displayEntries;

    private BulletRenderLookupCache() {
    }

    public static Optional<GunDisplayInstance> getGunDisplay(class_2960 displayId, class_2960 gunId) {
        // Calls during a reload or off the render thread never read or write the unsynchronized
        // maps.
        if (RenderReloadLifecycle.isReloading() || !RenderSystem.isOnRenderThread()) {
            return TimelessAPI.getGunDisplay(displayId, gunId);
        }
        Optional<GunDisplayInstance> cached;
        Map<class_2960, Optional<GunDisplayInstance>> byGun = DISPLAY_CACHE.get(displayId);
        // Stored Optionals are never empty, so any non-null hit is a present result.
        if (byGun != null && (cached = byGun.get(gunId)) != null) {
            return cached;
        }
        Optional<GunDisplayInstance> resolved = TimelessAPI.getGunDisplay(displayId, gunId);
        // Once 512 entries are stored, whatever mix of display ids they belong to, further misses
        // are resolved but not stored. The containsKey check keeps one key from being counted
        // twice.
        if (resolved.isPresent() && displayEntries < MAX_DISPLAY_ENTRIES) {
            if (byGun == null) {
                byGun = new HashMap<>();
                DISPLAY_CACHE.put(displayId, byGun);
            }
            if (!byGun.containsKey(gunId)) {
                byGun.put(gunId, resolved);
                ++displayEntries;
            }
        }
        return resolved;
    }

    /**
     * Lookups by stack are never cached and skip the thread and reload checks.
     */
    public static Optional<GunDisplayInstance> getGunDisplay(class_1799 stack) {
        return TimelessAPI.getGunDisplay(stack);
    }

    public static Optional<ClientAmmoIndex> getAmmoIndex(class_2960 ammoId) {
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

    public static Optional<ClientAttachmentIndex> getAttachmentIndex(class_2960 attachmentId) {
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
     * Returns true only when the value was stored. An empty Optional, a map already holding
     * maxEntries entries, or a key already present each return false and leave the map unchanged.
     */
    static <K, V> boolean cachePresent(Map<K, Optional<V>> cache, K key, Optional<V> value, int maxEntries) {
        if (value.isEmpty() || cache.size() >= maxEntries || cache.containsKey(key)) {
            return false;
        }
        cache.put(key, value);
        return true;
    }

    public static void clear() {
        DISPLAY_CACHE.clear();
        AMMO_CACHE.clear();
        ATTACHMENT_CACHE.clear();
        // displayEntries must be reset together with DISPLAY_CACHE; otherwise the cap would stay
        // reached after clearing.
        displayEntries = 0;
    }
}

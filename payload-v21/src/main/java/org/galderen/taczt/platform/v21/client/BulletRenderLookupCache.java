/*
 * Memoizes TimelessAPI lookups of gun displays, ammo indexes and attachment indexes for bullet
 * rendering. The lookup methods only read or write the plain HashMaps on the render thread while
 * RenderReloadLifecycle reports no reload; otherwise they call TimelessAPI directly and store
 * nothing. Only present results are stored, so an id that resolves to empty is looked up again on
 * every call. Each table stops accepting new entries at its cap instead of evicting old ones, and
 * clear empties all three and resets the display counter.
 */
package org.galderen.taczt.platform.v21.client;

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
   /**
    * The display cap counts pairs across all inner per-gun maps through displayEntries, because
    * DISPLAY_CACHE.size() only counts display ids.
    */
   private static final int MAX_DISPLAY_ENTRIES = 512;
   private static final int MAX_AMMO_ENTRIES = 512;
   private static final int MAX_ATTACHMENT_ENTRIES = 512;
   /**
    * Outer key is the display id, inner key the gun id.
    */
   private static final Map<ResourceLocation, Map<ResourceLocation, Optional<GunDisplayInstance>>> DISPLAY_CACHE = new HashMap();
   private static final Map<ResourceLocation, Optional<ClientAmmoIndex>> AMMO_CACHE = new HashMap();
   private static final Map<ResourceLocation, Optional<ClientAttachmentIndex>> ATTACHMENT_CACHE = new HashMap();
   /**
    * Number of stored display and gun pairs; only clear sets it back to zero.
    */
   private static int displayEntries;

   private BulletRenderLookupCache() {
   }

   public static Optional<GunDisplayInstance> getGunDisplay(ResourceLocation displayId, ResourceLocation gunId) {
      if (!RenderReloadLifecycle.isReloading() && RenderSystem.isOnRenderThread()) {
         Map<ResourceLocation, Optional<GunDisplayInstance>> byGun = DISPLAY_CACHE.get(displayId);
         if (byGun != null) {
            Optional<GunDisplayInstance> cached = byGun.get(gunId);
            // A null here means the pair was never stored; stored values are always present
            // Optionals.
            if (cached != null) {
               return cached;
            }
         }

         Optional<GunDisplayInstance> resolved = TimelessAPI.getGunDisplay(displayId, gunId);
         // Once 512 pairs are stored, new pairs are still resolved and returned but not kept.
         if (resolved.isPresent() && displayEntries < MAX_DISPLAY_ENTRIES) {
            if (byGun == null) {
               byGun = new HashMap();
               DISPLAY_CACHE.put(displayId, byGun);
            }

            // Storing only an absent key keeps displayEntries equal to the number of stored pairs.
            if (!byGun.containsKey(gunId)) {
               byGun.put(gunId, resolved);
               ++displayEntries;
            }
         }

         return resolved;
      } else {
         return TimelessAPI.getGunDisplay(displayId, gunId);
      }
   }

   /**
    * The item stack lookup always goes straight to TimelessAPI and never uses the cache.
    */
   public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
      return TimelessAPI.getGunDisplay(stack);
   }

   public static Optional<ClientAmmoIndex> getAmmoIndex(ResourceLocation ammoId) {
      if (!RenderReloadLifecycle.isReloading() && RenderSystem.isOnRenderThread()) {
         Optional<ClientAmmoIndex> cached = AMMO_CACHE.get(ammoId);
         if (cached != null) {
            return cached;
         }

         Optional<ClientAmmoIndex> resolved = TimelessAPI.getClientAmmoIndex(ammoId);
         cachePresent(AMMO_CACHE, ammoId, resolved, MAX_AMMO_ENTRIES);
         return resolved;
      } else {
         return TimelessAPI.getClientAmmoIndex(ammoId);
      }
   }

   public static Optional<ClientAttachmentIndex> getAttachmentIndex(ResourceLocation attachmentId) {
      if (!RenderReloadLifecycle.isReloading() && RenderSystem.isOnRenderThread()) {
         Optional<ClientAttachmentIndex> cached = ATTACHMENT_CACHE.get(attachmentId);
         if (cached != null) {
            return cached;
         }

         Optional<ClientAttachmentIndex> resolved = TimelessAPI.getClientAttachmentIndex(attachmentId);
         cachePresent(ATTACHMENT_CACHE, attachmentId, resolved, MAX_ATTACHMENT_ENTRIES);
         return resolved;
      } else {
         return TimelessAPI.getClientAttachmentIndex(attachmentId);
      }
   }

   /**
    * Stores the value only if it is present, the table has fewer than limit entries and the key is
    * unused, and reports whether it stored it; with limit 512 and 512 entries it returns false and
    * the caller still returns its value.
    */
   static <K, V> boolean cachePresent(Map<K, Optional<V>> cache, K key, Optional<V> value, int limit) {
      if (!value.isEmpty() && cache.size() < limit && !cache.containsKey(key)) {
         cache.put(key, value);
         return true;
      } else {
         return false;
      }
   }

   public static void clear() {
      DISPLAY_CACHE.clear();
      AMMO_CACHE.clear();
      ATTACHMENT_CACHE.clear();
      // Resetting the counter lets the display cap count from zero again.
      displayEntries = 0;
   }
}

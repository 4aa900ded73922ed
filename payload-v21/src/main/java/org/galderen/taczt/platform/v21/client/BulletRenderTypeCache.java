/*
 * Reuses energy-swirl render types keyed by tracer texture and exact UV offsets. Every access
 * holds the map's lock, and the map keeps at most 64 types, evicting the one used least recently.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class BulletRenderTypeCache {
   private static final int MAX_ENTRIES = 64;
   /**
    * Access order true makes every get move its entry to the end, so removeEldestEntry drops the
    * least recently used type once a put brings the size to 65.
    */
   private static final Map<BulletRenderTypeCache.Key, RenderType> TRACER_TYPES = new LinkedHashMap<BulletRenderTypeCache.Key, RenderType>(16, 0.75F, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<BulletRenderTypeCache.Key, RenderType> eldest) {
         return this.size() > MAX_ENTRIES;
      }
   };

   private BulletRenderTypeCache() {
   }

   public static RenderType tracerEnergySwirl(ResourceLocation texture, float uOffset, float vOffset) {
      // Offsets are keyed by their bit patterns so record equality is exact: NaN matches NaN,
      // while 0.0 and -0.0 make different keys.
      BulletRenderTypeCache.Key key = new BulletRenderTypeCache.Key(texture, Float.floatToIntBits(uOffset), Float.floatToIntBits(vOffset));
      // The lock covers reads too, because get reorders entries in an access-ordered map.
      synchronized(TRACER_TYPES) {
         RenderType cached = (RenderType)TRACER_TYPES.get(key);
         if (cached != null) {
            return cached;
         }

         RenderType created = RenderType.energySwirl(texture, uOffset, vOffset);
         TRACER_TYPES.put(key, created);
         return created;
      }
   }

   public static void clear() {
      synchronized(TRACER_TYPES) {
         TRACER_TYPES.clear();
      }
   }

   private record Key(ResourceLocation texture, int uOffset, int vOffset) {
   }
}

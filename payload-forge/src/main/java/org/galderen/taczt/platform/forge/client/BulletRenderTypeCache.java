/*
 * Memoizes the tracer render types built by RenderType.m_110436_ for each texture and UV pair.
 * They are kept in a synchronized LRU map capped at 64 entries, and clear() empties it so later
 * calls build fresh types.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class BulletRenderTypeCache {
   private static final int MAX_ENTRIES = 64;
   // Access-ordered map that evicts the least recently used entry once full.
   private static final Map<Key, RenderType> TRACER_TYPES = new LinkedHashMap<Key, RenderType>(16, 0.75F, true) {
      protected boolean removeEldestEntry(Map.Entry<Key, RenderType> eldest) {
         // Runs after each put(), so the map briefly reaches 65 entries and then drops the least
         // recently used one, leaving 64.
         return this.size() > MAX_ENTRIES;
      }
   };

   private BulletRenderTypeCache() {
   }

   public static RenderType tracerEnergySwirl(ResourceLocation texture, float u, float v) {
      // The floats are keyed by their bit patterns, so record equality compares exact bits: 0.0f
      // and -0.0f become different keys, while NaN matches itself.
      Key key = new Key(texture, Float.floatToIntBits(u), Float.floatToIntBits(v));
      synchronized (TRACER_TYPES) {
         RenderType type = TRACER_TYPES.get(key);
         if (type != null) {
            return type;
         }
         // Creation happens inside the lock, so two threads asking for the same missing key never
         // both create a type for it.
         RenderType created = RenderType.m_110436_(texture, u, v);
         TRACER_TYPES.put(key, created);
         return created;
      }
   }

   public static void clear() {
      synchronized (TRACER_TYPES) {
         TRACER_TYPES.clear();
      }
   }

   private record Key(ResourceLocation texture, int uBits, int vBits) {
   }
}

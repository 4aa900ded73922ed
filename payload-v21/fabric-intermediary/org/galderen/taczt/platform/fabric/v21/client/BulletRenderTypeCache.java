/*
 * Caches class_1921 values made by class_1921.method_23018 per texture and u/v pair. They live in
 * an access-ordered LinkedHashMap that discards its least recently used entry when it grows past
 * 64. Every read, insert and clear holds the map's monitor, because in access order even get
 * reorders the map.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

public final class BulletRenderTypeCache {
    private static final int MAX_ENTRIES = 64;
    private static final Map<Key, class_1921> TRACER_TYPES = new LinkedHashMap<Key, class_1921>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, class_1921> eldest) {
            // Called after each put; at 65 entries the eldest is removed, so at most 64 are kept.
            return this.size() > MAX_ENTRIES;
        }
    };

    private BulletRenderTypeCache() {
    }

    public static class_1921 tracerEnergySwirl(class_2960 texture, float u, float v) {
        // Keys use the float bit patterns, so 0.0f and -0.0f become different keys, and NaN values
        // with identical bits match each other, unlike with float ==.
        Key key = new Key(texture, Float.floatToIntBits(u), Float.floatToIntBits(v));
        synchronized (TRACER_TYPES) {
            class_1921 cached = TRACER_TYPES.get(key);
            if (cached != null) {
                return cached;
            }
            class_1921 created = class_1921.method_23018(texture, u, v);
            TRACER_TYPES.put(key, created);
            return created;
        }
    }

    public static void clear() {
        synchronized (TRACER_TYPES) {
            TRACER_TYPES.clear();
        }
    }

    private record Key(class_2960 texture, int u, int v) {
    }
}

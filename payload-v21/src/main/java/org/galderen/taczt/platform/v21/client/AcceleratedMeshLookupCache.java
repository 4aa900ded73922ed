/*
 * Fronts Map lookups with a per-thread, 256-slot, direct-mapped cache keyed by the identity of
 * both map and key. get() tries the slot, falls back to the map, and caches only non-null results.
 * put() writes through to the map, drops stale entries for that key, and caches the new value.
 * clear() discards the calling thread's cache.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Map;
import java.util.Objects;

public final class AcceleratedMeshLookupCache {
    private static final int SIZE = 256;
    private static final ThreadLocal<Lookup> LOCAL = ThreadLocal.withInitial(Lookup::new);

    private AcceleratedMeshLookupCache() {
    }

    public static Object get(Map<?, ?> map, Object key) {
        Lookup lookup = LOCAL.get();
        int slot = slot(map, key);
        // Identity comparison means an equal but distinct key object misses here and goes to the
        // map.
        if (lookup.maps[slot] == map && lookup.keys[slot] == key) {
            Object cached = lookup.values[slot];
            if (cached != null) {
                return cached;
            }
        }

        Object value = map.get(key);
        // A null result is never cached, so absent keys always reach the map.
        if (value != null) {
            lookup.maps[slot] = map;
            lookup.keys[slot] = key;
            lookup.values[slot] = value;
        }
        return value;
    }

    public static Object put(Map<Object, Object> map, Object key, Object value) {
        Object previous = map.put(key, value);
        Lookup lookup = LOCAL.get();
        // The scan matches keys with equals rather than identity, so equal keys cached in other
        // slots are dropped too; other threads' caches are untouched.
        for (int i = 0; i < SIZE; i++) {
            if (lookup.maps[i] == map && Objects.equals(lookup.keys[i], key)) {
                lookup.maps[i] = null;
                lookup.keys[i] = null;
                lookup.values[i] = null;
            }
        }
        int slot = slot(map, key);
        lookup.maps[slot] = map;
        lookup.keys[slot] = key;
        lookup.values[slot] = value;
        return previous;
    }

    public static void clear() {
        LOCAL.remove();
    }

    // Slot chosen from the identities of both the map and the key.
    private static int slot(Object map, Object key) {
        int hash = System.identityHashCode(map) * 31 + System.identityHashCode(key);
        // Folding the high half into the low bits lets it influence the 8-bit mask below.
        hash ^= hash >>> 16;
        return hash & (SIZE - 1);
    }

    private static final class Lookup {
        private final Map<?, ?>[] maps = new Map<?, ?>[SIZE];
        private final Object[] keys = new Object[SIZE];
        private final Object[] values = new Object[SIZE];
    }
}

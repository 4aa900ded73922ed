/*
 * Memoises Map.get results per thread in a 256-slot table indexed by the identity hashes of the
 * map and the key. get answers from the table only when both the map and the key are the very same
 * objects, and it caches only non-null results; put writes through to the map, clears slots
 * holding an equal key for that map, then stores the new value. Hits skip the map, so only changes
 * made through put are seen; clear drops the thread's table.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Map;
import java.util.Objects;

public final class AcceleratedMeshLookupCache {
    private static final int SIZE = 256;
    private static final ThreadLocal<Lookup> LOCAL = ThreadLocal.withInitial(Lookup::new);

    private AcceleratedMeshLookupCache() {
    }

    public static Object get(Map<?, ?> values, Object key) {
        Lookup lookup = LOCAL.get();
        int slot = slot(values, key);
        // An equal but distinct key object misses here and falls back to the map.
        if (lookup.maps[slot] == values && lookup.keys[slot] == key) {
            Object cached = lookup.values[slot];
            if (cached != null) {
                return cached;
            }
        }

        Object value = values.get(key);
        if (value != null) {
            lookup.maps[slot] = values;
            lookup.keys[slot] = key;
            lookup.values[slot] = value;
        }
        return value;
    }

    public static Object put(Map<Object, Object> values, Object key, Object value) {
        Object previous = values.put(key, value);
        Lookup lookup = LOCAL.get();
        // Every slot is scanned because equal keys with different identities land in different
        // slots.
        for (int i = 0; i < SIZE; i++) {
            if (lookup.maps[i] == values && Objects.equals(lookup.keys[i], key)) {
                lookup.maps[i] = null;
                lookup.keys[i] = null;
                lookup.values[i] = null;
            }
        }
        int slot = slot(values, key);
        lookup.maps[slot] = values;
        lookup.keys[slot] = key;
        lookup.values[slot] = value;
        return previous;
    }

    public static void clear() {
        LOCAL.remove();
    }

    /**
     * Identity hashes are mixed, the high half is folded into the low bits, and the mask yields
     * 0..255.
     */
    private static int slot(Object values, Object key) {
        int hash = System.identityHashCode(values) * 31 + System.identityHashCode(key);
        hash ^= hash >>> 16;
        return hash & (SIZE - 1);
    }

    private static final class Lookup {
        private final Map<?, ?>[] maps = new Map[SIZE];
        private final Object[] keys = new Object[SIZE];
        private final Object[] values = new Object[SIZE];
    }
}

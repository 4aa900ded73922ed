/*
 * Puts a small per-thread, direct-mapped memo of 256 slots in front of Map lookups, indexed by the
 * identity hashes of the map and the key. A hit needs the same map object and the same key object;
 * an equal but distinct key misses and falls through to map.get. Null results are never memoized,
 * so absent keys always query the map. Memoized values only stay correct while that map is changed
 * through put or the memo is cleared.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Map;
import java.util.Objects;

public final class AcceleratedMeshLookupCache {
    private static final int SIZE = 256;
    private static final ThreadLocal<Lookup> LOCAL = ThreadLocal.withInitial(Lookup::new);

    private AcceleratedMeshLookupCache() {
    }

    public static Object get(final Map<?, ?> map, final Object key) {
        Lookup lookup = LOCAL.get();
        int slot = slot(map, key);
        if (lookup.maps[slot] == map && lookup.keys[slot] == key) {
            Object cached = lookup.values[slot];
            if (cached != null) {
                return cached;
            }
        }
        // On a miss the slot is overwritten only when the map returned a value.
        Object value = map.get(key);
        if (value != null) {
            lookup.maps[slot] = map;
            lookup.keys[slot] = key;
            lookup.values[slot] = value;
        }
        return value;
    }

    public static Object put(final Map<Object, Object> map, final Object key, final Object value) {
        Object previous = map.put(key, value);
        Lookup lookup = LOCAL.get();
        // Every slot is scanned because an equal key may sit in a slot chosen by a different key
        // object's identity hash.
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

    /**
     * Drops the calling thread's whole table; other threads keep theirs.
     */
    public static void clear() {
        LOCAL.remove();
    }

    private static int slot(final Object map, final Object key) {
        int hash = System.identityHashCode(map) * 31 + System.identityHashCode(key);
        // Folds the high half of the hash into the low bits before masking to 0 to 255.
        hash ^= hash >>> 16;
        return hash & (SIZE - 1);
    }

    private static final class Lookup {
        private final Map<?, ?>[] maps = new Map[SIZE];
        private final Object[] keys = new Object[SIZE];
        private final Object[] values = new Object[SIZE];
    }
}

// Stand-in for Minecraft 1.20.1's Registry (SRG member names), written from the mod's callers:
// a two-way map between ids and values, filled through register(...).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public interface Registry<T> {
    /** getKey (null when not registered) */
    ResourceLocation m_7981_(T value);

    /** get (null when not registered) */
    T m_7745_(ResourceLocation id);

    /** register: adds a value under an id and returns it. */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        ((Simple<V>) registry).put(id, value);
        return value;
    }

    /** The map-backed registry used for the built-in registries. */
    final class Simple<T> implements Registry<T> {
        private final Map<ResourceLocation, T> byId = new HashMap<>();
        private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

        synchronized void put(ResourceLocation id, T value) {
            if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
            byId.put(id, value);
            byValue.put(value, id);
        }

        @Override public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); }
        @Override public synchronized T m_7745_(ResourceLocation id) { return byId.get(id); }
    }
}

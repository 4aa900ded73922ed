// Stand-in for Minecraft 1.21.1's Registry (Mojang names): the ids of registered values.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public void register(ResourceLocation id, T value) {
        keys.put(value, id);
    }

    /** The value's id, or null for a value never registered. */
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}

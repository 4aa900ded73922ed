/*
 * Serves a ResourceManager from an in-memory map of ids to text and counts every stream opened
 * from it. put stores the text; m_213713_ wraps a present id in a Resource whose opener counts and
 * reads the current text, and m_214159_ lists matching ids in sorted order through the same
 * lookup.
 */
package org.galderen.taczt.platform.forge.jobs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** A gun pack in memory ("namespace:path" to text) that counts how often each file is opened. */
final class Pack implements ResourceManager {
    private final Map<ResourceLocation, String> files = new ConcurrentHashMap<>();
    private final AtomicInteger opens = new AtomicInteger();

    Pack put(String id, String text) {
        files.put(new ResourceLocation(id), text);
        return this;
    }

    int opens() {
        return opens.get();
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        // The count rises when the stream is opened, not on lookup, and the text is read then, so
        // a later put changes what the next open returns.
        return files.containsKey(id) ? Optional.of(new Resource("memory", () -> {
            opens.incrementAndGet();
            return new ByteArrayInputStream(files.get(id).getBytes(StandardCharsets.UTF_8));
        })) : Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        // The trailing slash keeps a path from matching a longer folder name such as guns2; the
        // TreeMap sorts the result.
        files.keySet().stream().filter(id -> id.m_135815_().startsWith(path + "/") && filter.test(id))
            .forEach(id -> found.put(id, m_213713_(id).orElseThrow()));
        return found;
    }
}

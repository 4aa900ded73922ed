/*
 * Serves in-memory files to resource readers and counts each opening of a file's stream, so a test
 * can tell when a manager stops rereading a file. getResource hands out resources whose opener
 * raises the count, listResources filters stored ids by path prefix, and awaitCached polls a
 * manager until one of its reads leaves the count unchanged.
 */
package org.galderen.taczt.jobs;

import com.tacz.guns.resource.manager.LazyJsonDataManager;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** A resource pack in memory ("namespace:path" to bytes) that counts how often each file is opened. */
final class Packs implements ResourceManager {
    /**
     * Keeps insertion order, so listResources returns files in the order they were added.
     */
    final Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();
    /**
     * Concurrent, as streams can be opened from threads other than the test's; an id has no
     * counter until its first opening.
     */
    final Map<ResourceLocation, AtomicInteger> opens = new ConcurrentHashMap<>();

    static Packs of(Map<String, byte[]> files) {
        Packs pack = new Packs();
        files.forEach((id, bytes) -> pack.files.put(ResourceLocation.parse(id), bytes));
        return pack;
    }

    int opens(String id) {
        AtomicInteger count = opens.get(ResourceLocation.parse(id));
        // A file never opened has no counter and counts as 0.
        return count == null ? 0 : count.get();
    }

    /** Reads the file through the manager until a read no longer opens it: its bytes were cached (compressed off-thread). */
    void awaitCached(LazyJsonDataManager manager, String id) throws InterruptedException {
        Jobs.await(() -> {
            int before = opens(id);
            manager.readResourceElement(this, ResourceLocation.parse(id));
            // An unchanged count means the read was served without opening the file.
            return opens(id) == before;
        });
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        byte[] bytes = files.get(location);
        return bytes == null ? Optional.empty() : Optional.of(new Resource("memory", () -> {
            // Counts when the stream is opened, not when the Resource is returned, so lookups
            // alone add nothing.
            opens.computeIfAbsent(location, l -> new AtomicInteger()).incrementAndGet();
            return new ByteArrayInputStream(bytes);
        }));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        for (ResourceLocation id : files.keySet()) {
            // The added slash makes path "guns" match "guns/a.json" but not "gunsmith/a.json".
            if (id.getPath().startsWith(path + "/") && filter.test(id)) {
                found.put(id, getResource(id).orElseThrow());
            }
        }
        return found;
    }
}

// Stand-in for the gun mod's LazyJsonDataManager (reads gun-pack JSON files of one directory on reload), written from the mod's callers.
package com.tacz.guns.resource.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/** Lazy: keeps where each element lives, not the parsed JSON, and reads an element again each time it is asked for. */
public class LazyJsonDataManager {
    private final String directory;
    private ResourceManager manager;
    private Map<ResourceLocation, ResourceLocation> files = Map.of();

    /** Reads "<namespace>:<directory>/<path>.json" files. */
    public LazyJsonDataManager(String directory) {
        this.directory = directory;
    }

    /** Lists the directory's JSON files and parses each, keyed by its id without directory and extension. */
    public Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new HashMap<>();
        Map<ResourceLocation, ResourceLocation> found = new HashMap<>();
        for (ResourceLocation file : manager.m_214159_(directory, location -> location.m_135815_().endsWith(".json")).keySet()) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - 5));
            JsonElement element = readResourceElement(manager, file);
            if (element != null) {
                result.put(id, element);
                found.put(id, file);
            }
        }
        this.manager = manager;
        this.files = found;
        return result;
    }

    /** The element with that id read again from its file; null when the last prepare did not find it. */
    public JsonElement get(ResourceLocation id) {
        ResourceLocation file = files.get(id);
        return file == null ? null : readResourceElement(manager, file);
    }

    /** The parsed file, or null when it does not exist. */
    protected JsonElement readResourceElement(ResourceManager manager, ResourceLocation resourcePath) {
        Resource resource = manager.m_213713_(resourcePath).orElse(null);
        if (resource == null) {
            return null;
        }
        try (BufferedReader reader = openReader(resource)) {
            return JsonParser.parseReader(reader);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read " + resourcePath, exception);
        }
    }

    protected BufferedReader openReader(Resource resource) throws IOException {
        return resource.m_215508_();
    }
}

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

public class LazyJsonDataManager {
    private final String directory;
    private Map<ResourceLocation, JsonElement> data = Map.of();

    /** Reads "<namespace>:<directory>/<path>.json" files. */
    public LazyJsonDataManager(String directory) {
        this.directory = directory;
    }

    public Map<ResourceLocation, JsonElement> getData() {
        return data;
    }

    /** Lists the directory's JSON files and parses each, keyed by its id without directory and extension. */
    public Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new HashMap<>();
        for (ResourceLocation file : manager.m_214159_(directory, location -> location.m_135815_().endsWith(".json")).keySet()) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - 5));
            JsonElement element = readResourceElement(manager, file);
            if (element != null) {
                result.put(id, element);
            }
        }
        data = result;
        return result;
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

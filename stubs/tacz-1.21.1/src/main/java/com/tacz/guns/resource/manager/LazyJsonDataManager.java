// Stand-in for the gun mod's (1.21.1 build) LazyJsonDataManager: reads every JSON file under a data directory of the resource
// manager, keyed by id (the path inside the directory without ".json"). Lazy: it keeps where each element lives, and reads
// an element again each time it is looked up.
package com.tacz.guns.resource.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class LazyJsonDataManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SUFFIX = ".json";
    private final String directory;
    private ResourceManager manager;
    private Map<ResourceLocation, ResourceLocation> files = Map.of();

    public LazyJsonDataManager(String directory) {
        this.directory = directory;
    }

    /** Unreadable or malformed files are logged and left out. */
    public Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> elements = new HashMap<>();
        Map<ResourceLocation, ResourceLocation> found = new HashMap<>();
        for (ResourceLocation file : manager.listResources(directory, id -> id.getPath().endsWith(SUFFIX)).keySet()) {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - SUFFIX.length()));
            JsonElement element = readResourceElement(manager, file);
            if (element != null) {
                elements.put(id, element);
                found.put(id, file);
            }
        }
        this.manager = manager;
        this.files = found;
        return elements;
    }

    /** The element with that id read again from its file; null when the last prepare did not find it. */
    public JsonElement get(ResourceLocation id) {
        ResourceLocation file = files.get(id);
        return file == null ? null : readResourceElement(manager, file);
    }

    public JsonElement readResourceElement(ResourceManager manager, ResourceLocation file) {
        Optional<Resource> resource = manager.getResource(file);
        if (resource.isEmpty()) {
            return null;
        }
        try (BufferedReader reader = openReader(resource.get())) {
            return JsonParser.parseReader(reader);
        } catch (IOException | JsonParseException e) {
            LOGGER.warn("Failed to read data file {}", file, e);
            return null;
        }
    }

    protected BufferedReader openReader(Resource resource) throws IOException {
        return resource.openAsReader();
    }
}

// Stand-in for Minecraft 1.21.1's ResourceManager (Mojang names), written from the mod's and the gun mod
// stand-in's callers.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under the directory `path` (in any namespace) whose location passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}

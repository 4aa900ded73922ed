// Stand-in for Minecraft 1.20.1's ResourceManager (SRG member names), written from the mod's callers.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.function.Predicate;

public interface ResourceManager extends ResourceProvider {
    /** listResources: every resource under directory {@code path} (in all namespaces) accepted by the filter. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);
}

// Stand-in for Minecraft 1.20.1's ResourceProvider (SRG member names), written from the mod's callers.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

@FunctionalInterface
public interface ResourceProvider {
    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation id);
}

// Stand-in for the gun mod's (1.21.1 build) AmmoConfig: the ammo section of the common config, and the block ids parsed from it.
package com.tacz.guns.config.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

public final class AmmoConfig {
    /** Ids of blocks bullets pass through, as written in the config; the config loader sets it. */
    public static final AtomicReference<List<String>> PASS_THROUGH_BLOCKS_2 = new AtomicReference<>(List.of());

    private static volatile Set<ResourceLocation> passThroughBlocks = Set.of();

    private AmmoConfig() {
    }

    /** Re-parses the configured ids; malformed ones are skipped. */
    public static void reloadPassThroughBlocks() {
        Set<ResourceLocation> ids = new HashSet<>();
        for (String id : PASS_THROUGH_BLOCKS_2.get()) {
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            if (parsed != null) {
                ids.add(parsed);
            }
        }
        passThroughBlocks = Set.copyOf(ids);
    }
}

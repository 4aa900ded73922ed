// Stand-in for the gun mod's AmmoConfig (ammo section of the common config), written from the mod's callers.
package com.tacz.guns.config.common;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class AmmoConfig {
    /** Ids of blocks bullets pass through. */
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> PASS_THROUGH_BLOCKS;

    private AmmoConfig() {
    }

    public static void init(ForgeConfigSpec.Builder builder) {
        builder.push("ammo");
        PASS_THROUGH_BLOCKS = builder.defineList("PassThroughBlocks", List.of("minecraft:glass", "minecraft:glass_pane"),
                value -> value instanceof String);
        builder.pop();
    }
}

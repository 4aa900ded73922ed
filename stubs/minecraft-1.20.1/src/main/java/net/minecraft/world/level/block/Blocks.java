// Stand-in for Minecraft 1.20.1's Blocks (SRG member names), written from the mod's callers: each registered under its id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Blocks {
    private Blocks() {}

    /** AIR */
    public static final Block f_50016_ = register("air", true);
    /** STONE */
    public static final Block f_50069_ = register("stone", false);
    /** GLASS */
    public static final Block f_50058_ = register("glass", false);
    /** GLASS_PANE */
    public static final Block f_50185_ = register("glass_pane", false);

    private static Block register(String id, boolean air) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation(id), new Block(air));
    }
}

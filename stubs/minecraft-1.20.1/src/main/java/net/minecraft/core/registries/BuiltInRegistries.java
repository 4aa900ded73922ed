// Stand-in for Minecraft 1.20.1's BuiltInRegistries (SRG member names), written from the mod's callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** ITEM */
    public static final Registry<Item> f_257033_ = new Registry.Simple<>();
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry.Simple<>();
}

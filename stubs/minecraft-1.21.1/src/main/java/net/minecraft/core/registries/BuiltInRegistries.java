// Stand-in for Minecraft 1.21.1's BuiltInRegistries (Mojang names), written from the gun mod stand-in's block ray trace:
// the block registry, which each block joins when it is made.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    private BuiltInRegistries() {
    }
}

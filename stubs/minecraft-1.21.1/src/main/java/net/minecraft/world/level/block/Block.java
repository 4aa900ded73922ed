// Stand-in for Minecraft 1.21.1's Block (Mojang names), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState = new BlockState(this);

    /** Registers the block under its name in BuiltInRegistries.BLOCK. */
    public Block(String name) {
        this.name = name;
        BuiltInRegistries.BLOCK.register(ResourceLocation.parse(name), this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}

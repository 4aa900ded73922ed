// Stand-in for Minecraft 1.21.1's BlockState (Mojang names): a block's state (the stand-in has no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}

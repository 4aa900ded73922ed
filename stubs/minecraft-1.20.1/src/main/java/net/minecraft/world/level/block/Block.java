// Stand-in for Minecraft 1.20.1's Block (SRG member names), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(boolean air) { this.defaultState = new BlockState(this, air); }

    /** defaultBlockState */
    public final BlockState m_49966_() { return defaultState; }
}

// Stand-in for Minecraft 1.20.1's Blocks (SRG member names), written from the mod's callers.
package net.minecraft.world.level.block;

public class Blocks {
    private Blocks() {}

    /** AIR */
    public static final Block f_50016_ = new Block(true);
    /** STONE */
    public static final Block f_50069_ = new Block(false);
}

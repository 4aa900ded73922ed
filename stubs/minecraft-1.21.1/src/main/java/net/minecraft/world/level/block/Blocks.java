// Stand-in for Minecraft 1.21.1's Blocks (Mojang names), written from the mod's callers.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air");
    public static final Block STONE = new Block("minecraft:stone");

    private Blocks() {
    }
}

// Stand-in for Minecraft 1.21.1's Item (Mojang names), written from the mod's callers.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {
    }

    public static class Properties {
        public Properties() {
        }
    }
}

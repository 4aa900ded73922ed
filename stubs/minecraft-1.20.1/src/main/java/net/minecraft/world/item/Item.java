// Stand-in for Minecraft 1.20.1's Item, written from the mod's callers (identity is its registry entry).
package net.minecraft.world.item;

public class Item {
    public Item() {}

    @Override public String toString() {
        var key = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? super.toString() : key.toString();
    }
}

// Stand-in for Minecraft 1.21.1's DataComponentType (Mojang names): a key (compared by identity) for a typed value
// on an item stack.
package net.minecraft.core.component;

public class DataComponentType<T> {
    DataComponentType() {
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public static class Builder<T> {
        public DataComponentType<T> build() {
            return new DataComponentType<>();
        }
    }
}

// Stand-in for Minecraft 1.21.1's OptionInstance (Mojang names), written from the mod's callers: one option value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}

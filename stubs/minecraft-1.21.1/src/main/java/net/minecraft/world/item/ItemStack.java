// Stand-in for Minecraft 1.21.1's ItemStack (Mojang names), written from the mod's callers: an item, a count and
// the stack's data components (typed values keyed by DataComponentType).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    private static final Item AIR = new Item(new Item.Properties());
    public static final ItemStack EMPTY = new ItemStack(AIR, 0);
    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == AIR || count <= 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    /** Sets the component (null removes it) and returns the previous value. The empty stack stays empty. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Override
    public String toString() {
        return count + " " + item.getClass().getSimpleName() + components.values();
    }
}

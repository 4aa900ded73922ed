// Stand-in for Minecraft 1.21.1's EntityType (Mojang names): a kind of entity with its box size.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>(0.6F, 1.8F);
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = new EntityType<>(0.5F, 0.5F);
    private final float width;
    private final float height;

    /** A point-sized type (zero-size box). */
    public EntityType() {
        this(0.0F, 0.0F);
    }

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}

// Stand-in for Minecraft 1.20.1's EntityType, written from the mod's callers (an id-less marker).
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}

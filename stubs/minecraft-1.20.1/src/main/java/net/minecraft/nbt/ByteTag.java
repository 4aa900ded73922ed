// Stand-in for Minecraft 1.20.1's ByteTag, written from the mod's callers (CompoundTag.putBoolean).
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override public Tag m_6426_() { return this; }
    @Override public String toString() { return value + "b"; }
}

// Stand-in for Minecraft 1.20.1's Tag (SRG member names), written from the mod's callers.
package net.minecraft.nbt;

public interface Tag {
    /** copy */
    Tag m_6426_();
}

// Stand-in for Minecraft 1.21.1's HolderLookup (Mojang names): only its Provider (the registries an item stack is
// built against) is used, as a parameter type.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}

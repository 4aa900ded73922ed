// Stand-in for Minecraft 1.21.1's RegistryAccess (Mojang names): the registries of a level or server. The stand-in
// has no data-driven registries, so there is only the empty one.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}

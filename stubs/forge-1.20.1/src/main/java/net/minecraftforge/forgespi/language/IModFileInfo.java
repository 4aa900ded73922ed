// Stand-in for Forge 47's IModFileInfo, written from the mod's callers.
package net.minecraftforge.forgespi.language;

@FunctionalInterface
public interface IModFileInfo {
    String versionString();
}

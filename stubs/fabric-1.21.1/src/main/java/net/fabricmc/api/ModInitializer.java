// Stand-in for Fabric loader's ModInitializer entry point ("main" in fabric.mod.json).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}

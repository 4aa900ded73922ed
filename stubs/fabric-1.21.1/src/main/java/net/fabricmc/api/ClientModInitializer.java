// Stand-in for Fabric loader's ClientModInitializer entry point ("client" in fabric.mod.json).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

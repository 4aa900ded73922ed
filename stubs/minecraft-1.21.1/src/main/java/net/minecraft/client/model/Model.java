// Stand-in for Minecraft 1.21.1's Model (Mojang names), written from the mod's and the gun mod stand-in's callers.
package net.minecraft.client.model;

public abstract class Model {
    protected Model() {
    }
}

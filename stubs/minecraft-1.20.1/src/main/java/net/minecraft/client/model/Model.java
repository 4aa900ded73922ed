// Stand-in for Minecraft 1.20.1's Model (SRG member names), written from the mod's callers.
package net.minecraft.client.model;

public abstract class Model {
}

// Stand-in for Forge 47's Dist, written from the mod's callers.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }

// Stand-in for Minecraft 1.20.1's ProfilerFiller, written from the mod's callers (only passed through).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}

// Stand-in for Minecraft 1.21.1's ProfilerFiller (Mojang names): the profiler handed to resource reloads. The
// stand-in records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}

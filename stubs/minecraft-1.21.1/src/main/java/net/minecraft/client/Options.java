// Stand-in for Minecraft 1.21.1's Options (Mojang names), written from the mod's callers, with vanilla's defaults.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    public boolean hideGui;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}

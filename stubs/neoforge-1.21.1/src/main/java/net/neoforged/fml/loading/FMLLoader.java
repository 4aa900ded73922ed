// Stand-in for NeoForge 21.1's FMLLoader; the mod's mixin plugin uses its presence to tell NeoForge apart.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile Dist dist = Dist.CLIENT;

    private FMLLoader() {
    }

    public static Dist getDist() {
        return dist;
    }

    /** Set by the launcher before mods load. */
    public static void setDist(Dist value) {
        dist = value;
    }
}

// Stand-in for Forge 47's FMLLoader; the mod only checks that the class exists (Class.forName).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    private FMLLoader() {}

    public static Dist getDist() { return Dist.CLIENT; }
}

// Stand-in for the gun mod's ARCompat (asks whether the accelerated-rendering mod takes over drawing), written from the mod's callers.
// With that mod loaded, it draws while it renders the level, the hand or the GUI.
package com.tacz.guns.compat.ar;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraftforge.fml.ModList;

public final class ARCompat {
    private ARCompat() {
    }

    public static boolean shouldAccelerate() {
        return ModList.get().isLoaded("acceleratedrendering") && ARCompatImpl.shouldAccelerate();
    }

    public static boolean isAccelerated(VertexConsumer consumer) {
        return false;
    }
}

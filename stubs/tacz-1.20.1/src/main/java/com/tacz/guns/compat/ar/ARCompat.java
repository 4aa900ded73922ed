// Stand-in for the gun mod's ARCompat (asks whether the accelerated-rendering mod takes over drawing), written from the mod's callers.
// That mod is not present in the stand-in world, so nothing is accelerated.
package com.tacz.guns.compat.ar;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ARCompat {
    private ARCompat() {
    }

    public static boolean shouldAccelerate() {
        return false;
    }

    public static boolean isAccelerated(VertexConsumer consumer) {
        return false;
    }
}

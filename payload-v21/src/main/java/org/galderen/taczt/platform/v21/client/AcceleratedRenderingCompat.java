/*
 * Guards calls into TaCZ's ARCompat so they run only when the acceleratedrendering mod is present,
 * which is checked once at class load. Any Throwable from that check or from the calls is
 * swallowed and reported as false. Callers therefore always get a plain boolean.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.compat.ar.ARCompat;

import org.galderen.taczt.platform.v21.PlatformMods;

public final class AcceleratedRenderingCompat {
    private static final String MOD_ID = "acceleratedrendering";
    private static final boolean LOADED = detectLoaded();

    private AcceleratedRenderingCompat() {
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    public static boolean shouldAccelerate() {
        if (!LOADED) {
            return false;
        }
        try {
            // Catching Throwable also absorbs errors such as linkage failures raised while
            // resolving ARCompat.
            return ARCompat.shouldAccelerate();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isAccelerated(VertexConsumer consumer) {
        // A null consumer is answered false without reaching ARCompat.
        if (!LOADED || consumer == null) {
            return false;
        }
        try {
            return ARCompat.isAccelerated(consumer);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean detectLoaded() {
        try {
            return PlatformMods.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }
}

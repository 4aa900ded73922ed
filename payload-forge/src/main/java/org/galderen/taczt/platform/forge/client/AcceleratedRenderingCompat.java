/*
 * Wraps ARCompat calls behind a check, made once at class initialisation, that the
 * acceleratedrendering mod is present. Any Throwable from detection or from ARCompat becomes
 * false, so callers get false both when the mod is absent and when its API fails.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.compat.ar.ARCompat;

import net.minecraftforge.fml.ModList;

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
            return ARCompat.shouldAccelerate();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isAccelerated(VertexConsumer builder) {
        // A null builder returns false without reaching ARCompat.
        if (!LOADED || builder == null) {
            return false;
        }
        try {
            return ARCompat.isAccelerated(builder);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean detectLoaded() {
        try {
            return ModList.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }
}

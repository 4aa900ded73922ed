/*
 * Guards calls into ARCompat so they happen only when the acceleratedrendering mod is loaded.
 * Detection runs once, at class initialization. Any Throwable from detection or from ARCompat is
 * turned into false, so callers see a plain "not accelerated" answer.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.tacz.guns.compat.ar.ARCompat;

import net.minecraft.class_4588;

import org.galderen.taczt.platform.fabric.v21.PlatformMods;

public final class AcceleratedRenderingCompat {
    private static final String MOD_ID = "acceleratedrendering";
    /**
     * Fixed for the life of the class; a mod that appears later is not noticed.
     */
    private static final boolean LOADED = detectLoaded();

    private AcceleratedRenderingCompat() {}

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

    /**
     * A null consumer gives false without calling into ARCompat.
     */
    public static boolean isAccelerated(final class_4588 consumer) {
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

package org.galderen.taczt.platform.fabric.v21.core;

/**
 * Decides whether this mod's own pose-stack pool applies, by probing for Sodium's matching mixin
 * class on the classpath.
 */
public final class PoseStackCompatibility {
    private static final String SODIUM_POSE_POOL =
        "net/caffeinemc/mods/sodium/mixin/features/render/immediate/matrix_stack/PoseStackMixin.class";

    private PoseStackCompatibility() {
    }

    public static boolean useLocalPool(ClassLoader loader) {
        // Only a resource lookup, so no Sodium class is loaded or initialised during the probe.
        return loader.getResource(SODIUM_POSE_POOL) == null;
    }
}

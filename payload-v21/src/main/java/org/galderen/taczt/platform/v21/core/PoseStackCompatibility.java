/*
 * Reports whether the class resource named by SODIUM_POSE_POOL is absent from a loader;
 * useLocalPool is true only in that case.
 */
package org.galderen.taczt.platform.v21.core;

public final class PoseStackCompatibility {
    private static final String SODIUM_POSE_POOL = "net/caffeinemc/mods/sodium/mixin/features/render/immediate/matrix_stack/PoseStackMixin.class";

    private PoseStackCompatibility() {
    }

    public static boolean useLocalPool(ClassLoader loader) {
        return loader.getResource(SODIUM_POSE_POOL) == null;
    }
}

package org.galderen.taczt.core;

public final class PoseStackCompatibility {
    private static final String SODIUM_POSE_POOL =
            "net/caffeinemc/mods/sodium/mixin/features/render/immediate/matrix_stack/PoseStackMixin.class";

    private PoseStackCompatibility() {
    }

    // A local pool is only used when Sodium's PoseStack mixin is not on the class path.
    public static boolean useLocalPool(ClassLoader loader) {
        return loader.getResource(SODIUM_POSE_POOL) == null;
    }
}

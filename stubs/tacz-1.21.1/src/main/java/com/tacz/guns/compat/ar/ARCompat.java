// Stand-in for the gun mod's (1.21.1 build) ARCompat: asks whether the Accelerated Rendering mod takes over drawing.
package com.tacz.guns.compat.ar;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ARCompat {
    private static final String PACKAGE = "com.github.argon4w.acceleratedrendering.";
    private static final boolean PRESENT = ARCompat.class.getClassLoader()
            .getResource(PACKAGE.replace('.', '/') + "core/CoreFeature.class") != null;

    private ARCompat() {
    }

    public static boolean shouldAccelerate() {
        return PRESENT;
    }

    /** True for that mod's own vertex consumers. */
    public static boolean isAccelerated(VertexConsumer consumer) {
        return PRESENT && consumer.getClass().getName().startsWith(PACKAGE);
    }
}

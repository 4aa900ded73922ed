/*
 * Reuses BeamRenderContext objects for repeated beam parameters. Each thread keeps its own
 * eight-slot cache, so no locking is needed. A hit returns the earlier instance; a miss builds a
 * new one and overwrites that slot.
 */
package org.galderen.taczt.platform.v21.client;

import com.tacz.guns.compat.ar.BeamRenderContext;

public final class AcceleratedBeamContextCache {
    private static final int SIZE = 8;
    private static final ThreadLocal<Cache> LOCAL = ThreadLocal.withInitial(Cache::new);

    private AcceleratedBeamContextCache() {
    }

    public static BeamRenderContext get(float z, float width, boolean fadeOut) {
        return LOCAL.get().get(z, width, fadeOut);
    }

    // Small direct-mapped cache keyed by the exact float bits of the inputs.
    private static final class Cache {
        private final int[] zBits = new int[SIZE];
        private final int[] widthBits = new int[SIZE];
        private final BeamRenderContext[] values = new BeamRenderContext[SIZE];

        private BeamRenderContext get(float z, float width, boolean fadeOut) {
            int zBitsValue = Float.floatToIntBits(z);
            int widthBitsValue = Float.floatToIntBits(width);
            // SIZE is a power of two, so masking with SIZE - 1 keeps the slot in 0..7 even when
            // the sum overflows or goes negative; for example, a sum of -3 masks to 5.
            int slot = ((zBitsValue * 31) + (widthBitsValue * 17) + (fadeOut ? 1 : 0)) & (SIZE - 1);
            BeamRenderContext cached = values[slot];
            // Comparing raw bits treats 0.0f and -0.0f as different keys, while floatToIntBits
            // folds every NaN into one pattern, so NaNs match each other. fadeOut is read back
            // from the cached context itself.
            if (cached != null
                    && zBits[slot] == zBitsValue
                    && widthBits[slot] == widthBitsValue
                    && cached.fadeOut() == fadeOut) {
                return cached;
            }

            BeamRenderContext created = new BeamRenderContext(z, width, fadeOut);
            zBits[slot] = zBitsValue;
            widthBits[slot] = widthBitsValue;
            values[slot] = created;
            return created;
        }
    }
}

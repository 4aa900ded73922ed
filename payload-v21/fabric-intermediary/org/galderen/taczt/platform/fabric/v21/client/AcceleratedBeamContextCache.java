/*
 * Reuses BeamRenderContext objects per thread through an eight-slot direct-mapped table, keyed by
 * the raw bits of z and width plus the fade flag. A hit returns the same instance; a miss builds a
 * new context and overwrites whatever occupied the slot.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.tacz.guns.compat.ar.BeamRenderContext;

public final class AcceleratedBeamContextCache {
    private static final int SIZE = 8;
    private static final ThreadLocal<Cache> LOCAL = ThreadLocal.withInitial(Cache::new);

    private AcceleratedBeamContextCache() {
    }

    public static BeamRenderContext get(final float z, final float width, final boolean fadeOut) {
        return LOCAL.get().get(z, width, fadeOut);
    }

    private static final class Cache {
        private final int[] zBits = new int[SIZE];
        private final int[] widthBits = new int[SIZE];
        private final BeamRenderContext[] values = new BeamRenderContext[SIZE];

        private BeamRenderContext get(final float z, final float width, final boolean fadeOut) {
            int zKey = Float.floatToIntBits(z);
            int widthKey = Float.floatToIntBits(width);
            // The mask keeps only the low three bits; for z = 0, width = 0 and fadeOut = true the
            // sum is 1, so slot 1 is used.
            int slot = ((zKey * 31) + (widthKey * 17) + (fadeOut ? 1 : 0)) & (SIZE - 1);
            BeamRenderContext cached = values[slot];
            // Keys are compared as raw float bits, so 0.0 and -0.0 count as different keys; the
            // fade flag is read back from the cached context rather than stored in its own array.
            if (cached != null && zBits[slot] == zKey && widthBits[slot] == widthKey &&
                    cached.fadeOut() == fadeOut) {
                return cached;
            }
            BeamRenderContext created = new BeamRenderContext(z, width, fadeOut);
            zBits[slot] = zKey;
            widthBits[slot] = widthKey;
            values[slot] = created;
            return created;
        }
    }
}

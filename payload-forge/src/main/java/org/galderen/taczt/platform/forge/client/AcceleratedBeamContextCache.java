/*
 * Hands out BeamRenderContext instances from a per-thread, eight-slot direct-mapped cache, so
 * repeated calls on one thread with the same z, width and fadeOut reuse one object instead of
 * allocating a new one; when two argument sets map to the same slot, the newer one replaces the
 * older.
 */
package org.galderen.taczt.platform.forge.client;

import com.tacz.guns.compat.ar.BeamRenderContext;

public final class AcceleratedBeamContextCache {
    private static final int SIZE = 8;
    private static final ThreadLocal<Cache> LOCAL = ThreadLocal.withInitial(Cache::new);

    private AcceleratedBeamContextCache() {
    }

    public static BeamRenderContext get(float z, float width, boolean fadeOut) {
        return LOCAL.get().get(z, width, fadeOut);
    }

    private static final class Cache {
        private final int[] zBits = new int[SIZE];
        private final int[] widthBits = new int[SIZE];
        private final BeamRenderContext[] values = new BeamRenderContext[SIZE];

        private BeamRenderContext get(float z, float width, boolean fadeOut) {
            int zb = Float.floatToIntBits(z);
            int wb = Float.floatToIntBits(width);
            // SIZE is a power of two, so the mask keeps the slot in 0..7 even when the mixed hash
            // is negative.
            int slot = (zb * 31 + wb * 17 + (fadeOut ? 1 : 0)) & (SIZE - 1);
            BeamRenderContext cached = this.values[slot];
            // Floats are compared by bit pattern, so 0.0f and -0.0f count as different keys.
            if (cached != null
                && this.zBits[slot] == zb
                && this.widthBits[slot] == wb
                && cached.fadeOut() == fadeOut) {
                return cached;
            }

            BeamRenderContext fresh = new BeamRenderContext(z, width, fadeOut);
            this.zBits[slot] = zb;
            this.widthBits[slot] = wb;
            this.values[slot] = fresh;
            return fresh;
        }
    }
}

/*
 * Turns a flat vertex byte array of 36-byte vertices, grouped in quads, into a deduplicated vertex
 * buffer and a triangle index list. Distinct vertices are kept once in first-seen order, and each
 * quad becomes two triangles that point into the compacted buffer.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public final class IndexedGunGeometry {
    public final byte[] vertices;
    public final int[] indices;

    public IndexedGunGeometry(byte[] source) {
        // 144 bytes is 4 vertices of 36 bytes, so empty input or a partial quad is rejected.
        if (source.length == 0 || source.length % 144 != 0)
            throw new IllegalArgumentException("Expected complete quads");
        int count = source.length / 36;
        ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.nativeOrder());
        byte[] compact = new byte[source.length];
        int[] remap = new int[count];
        // Identical 36-byte vertices share one slot in the compacted buffer.
        HashMap<ByteBuffer, Integer> unique = new HashMap<>();
        int size = 0;
        for (int i = 0; i < count; ++i) {
            // ByteBuffer equals and hashCode compare the remaining bytes, so slices with the same
            // contents map to one entry.
            ByteBuffer key = input.slice(i * 36, 36).asReadOnlyBuffer();
            Integer existing = unique.get(key);
            if (existing == null) {
                existing = size++;
                unique.put(key, existing);
                System.arraycopy(source, i * 36, compact, existing * 36, 36);
            }
            remap[i] = existing;
        }
        // Trims the buffer to the unique vertices, e.g. 8 input vertices with 2 duplicates give
        // 216 bytes.
        vertices = Arrays.copyOf(compact, size * 36);
        indices = new int[(count / 4) * 6];
        int out = 0;
        // A quad a,b,c,d becomes triangles a,b,c and c,d,a, so remapped indices 0,1,2,3 give
        // 0,1,2,2,3,0.
        for (int quad = 0; quad < count; quad += 4) {
            indices[out++] = remap[quad];
            indices[out++] = remap[quad + 1];
            indices[out++] = remap[quad + 2];
            indices[out++] = remap[quad + 2];
            indices[out++] = remap[quad + 3];
            indices[out++] = remap[quad];
        }
    }
}

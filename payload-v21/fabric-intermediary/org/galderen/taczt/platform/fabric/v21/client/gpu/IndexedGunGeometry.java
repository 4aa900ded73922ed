/*
 * Turns a stream of 36-byte vertices, grouped in quads, into a table of distinct vertices plus a
 * triangle index list that refers to them.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public final class IndexedGunGeometry {
    public final byte[] vertices;
    public final int[] indices;

    public IndexedGunGeometry(final byte[] source) {
        // 144 bytes is four 36-byte vertices, so only whole quads are accepted.
        if (source.length == 0 || source.length % 144 != 0) throw new IllegalArgumentException("Expected complete quads");
        final int vertices = source.length / 36;
        final var input = ByteBuffer.wrap(source).order(ByteOrder.nativeOrder());
        final var output = new byte[source.length];
        final var remap = new int[vertices];
        final var unique = new HashMap<ByteBuffer, Integer>();
        int unique_count = 0;
        // Merge byte-identical vertices and remember where each original vertex ended up.
        for (int i = 0; i < vertices; ++i) {
            // ByteBuffer equality and hashing use the remaining bytes, so the map matches vertices
            // by content rather than by position.
            final var key = input.slice(i * 36, 36).asReadOnlyBuffer();
            final var index = unique.get(key);
            if (index == null) {
                remap[i] = unique_count;
                unique.put(key, unique_count++);
                System.arraycopy(source, i * 36, output, remap[i] * 36, 36);
            } else remap[i] = index;
        }
        // Trims the output to the distinct vertices actually kept.
        this.vertices = Arrays.copyOf(output, unique_count * 36);
        // Six indices per quad. For example, 8 vertices make 2 quads and 12 indices.
        this.indices = new int[vertices / 4 * 6];
        int offset = 0;
        // Split each quad into two triangles.
        for (int i = 0; i < vertices; i += 4) {
            // Quad corners 0,1,2,3 become triangles (0,1,2) and (2,3,0), translated through remap
            // to the deduplicated indices.
            indices[offset++] = remap[i]; indices[offset++] = remap[i + 1]; indices[offset++] = remap[i + 2];
            indices[offset++] = remap[i + 2]; indices[offset++] = remap[i + 3]; indices[offset++] = remap[i];
        }
    }
}

/*
 * Turns a packed stream of 36-byte quad vertices into deduplicated vertices plus a triangle index
 * list. Byte-identical vertices share one index, and each quad becomes two triangles.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public final class IndexedGunGeometry {
    public final byte[] vertices;
    public final int[] indices;

    public IndexedGunGeometry(byte[] source) {
        // 144 bytes is one quad of four vertices.
        if (source.length == 0 || source.length % 144 != 0) throw new IllegalArgumentException("Expected complete quads");
        int vertexCount = source.length / 36;
        ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.nativeOrder());
        byte[] unique = new byte[source.length];
        int[] remap = new int[vertexCount];
        HashMap<ByteBuffer, Integer> seen = new HashMap<>();
        int count = 0;
        for (int i = 0; i < vertexCount; i++) {
            // ByteBuffer equality and hashing compare the remaining bytes, so identical 36-byte
            // vertices map to the same key.
            ByteBuffer key = input.slice(i * 36, 36).asReadOnlyBuffer();
            Integer index = seen.get(key);
            if (index == null) {
                index = count++;
                seen.put(key, index);
                System.arraycopy(source, i * 36, unique, index * 36, 36);
            }
            remap[i] = index;
        }
        vertices = Arrays.copyOf(unique, count * 36);
        indices = new int[vertexCount / 4 * 6];
        int out = 0;
        // A quad a, b, c, d yields triangles a, b, c and c, d, a. For example, two quads sharing
        // an edge give 8 vertices, 6 unique vertices and 12 indices.
        for (int i = 0; i < vertexCount; i += 4) {
            indices[out++] = remap[i];
            indices[out++] = remap[i + 1];
            indices[out++] = remap[i + 2];
            indices[out++] = remap[i + 2];
            indices[out++] = remap[i + 3];
            indices[out++] = remap[i];
        }
    }
}

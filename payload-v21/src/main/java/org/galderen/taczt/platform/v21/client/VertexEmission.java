package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Writes one vertex through 1.21.1's combined VertexConsumer call, so that the cube compiler and
 * the mesh emitter share the colour packing and the normal byte encoding of the packed writer.
 */
public final class VertexEmission {
    private VertexEmission() {
    }

    /** A normal component as the signed byte a packed vertex stores: clamped to [-1, 1], times 127. */
    public static byte normalIntValue(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 255);
    }

    /** Colour channels are truncated to bytes and packed as ARGB; position, UV and normal pass unchanged. */
    public static void vertex(VertexConsumer consumer, float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        int argb = ((int) (alpha * 255.0F) & 255) << 24
                | ((int) (red * 255.0F) & 255) << 16
                | ((int) (green * 255.0F) & 255) << 8
                | (int) (blue * 255.0F) & 255;
        consumer.addVertex(x, y, z, argb, u, v, overlay, light, normalX, normalY, normalZ);
    }
}

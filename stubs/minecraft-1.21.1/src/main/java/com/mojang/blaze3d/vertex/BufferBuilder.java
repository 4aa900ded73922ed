// Stand-in for Minecraft 1.21.1's BufferBuilder (Mojang names), written from the mod's callers: writes each vertex's
// attributes as real bytes at the format's offsets into a ByteBufferBuilder and counts vertices.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexSize;
    private final int positionOffset, colorOffset, uv0Offset, uv1Offset, uv2Offset, normalOffset;
    private long vertexStart = -1;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
        positionOffset = format.getOffset(VertexFormatElement.POSITION);
        colorOffset = format.getOffset(VertexFormatElement.COLOR);
        uv0Offset = format.getOffset(VertexFormatElement.UV0);
        uv1Offset = format.getOffset(VertexFormatElement.UV1);
        uv2Offset = format.getOffset(VertexFormatElement.UV2);
        normalOffset = format.getOffset(VertexFormatElement.NORMAL);
    }

    /** The finished batch, or null if no vertex was written. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices == 0) return null;
        ByteBufferBuilder.Result bytes = buffer.build();
        int indexCount = mode.indexCount(vertices);
        return new MeshData(bytes, new MeshData.DrawState(format, vertices, indexCount, mode, VertexFormat.IndexType.least(vertices)));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertexStart = buffer.reserve(vertexSize);
        vertices++;
        ByteBuffer b = buffer.buffer();
        int at = (int) vertexStart;
        // Every byte of the vertex is zeroed first, so an element the caller never sets stays zero
        // here, whereas Minecraft's BufferBuilder throws IllegalStateException for a vertex with
        // missing elements once the next vertex or build ends it.
        for (int i = 0; i < vertexSize; i++) b.put(at + i, (byte) 0);
        if (positionOffset >= 0) b.putFloat(at + positionOffset, x).putFloat(at + positionOffset + 4, y).putFloat(at + positionOffset + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (colorOffset >= 0) {
            int at = current() + colorOffset;
            buffer.buffer().put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (uv0Offset >= 0) buffer.buffer().putFloat(current() + uv0Offset, u).putFloat(current() + uv0Offset + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts(uv1Offset, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts(uv2Offset, u, v);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (normalOffset >= 0) {
            int at = current() + normalOffset;
            buffer.buffer().put(at, normalIntValue(x)).put(at + 1, normalIntValue(y)).put(at + 2, normalIntValue(z));
        }
        return this;
    }

    private VertexConsumer shorts(int offset, int u, int v) {
        if (offset >= 0) buffer.buffer().putShort(current() + offset, (short) u).putShort(current() + offset + 2, (short) v);
        return this;
    }

    private int current() {
        if (vertexStart < 0) throw new IllegalStateException("Not building!");
        return (int) vertexStart;
    }

    /** A normal component as a signed byte: clamped to [-1, 1], times 127, truncated. */
    private static byte normalIntValue(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 255);
    }
}

// Stand-in for Minecraft 1.20.1's BufferBuilder (SRG member names), written from the mod's callers and
// the fields PackedGunBufferMixin shadows: vertices are written as bytes into a growing little-endian
// ByteBuffer element by element (f_85652_ = next write offset, f_85656_ = element index within the
// vertex, f_85654_ = vertex count); the combined vertex call writes a NEW_ENTITY vertex in one go.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Collects vertices into one direct little-endian buffer, batch after batch, and rewinds only once
 * every ended batch is released. Unlike Minecraft's, it has no quad sorting or index-only
 * rebuilds, so every ended batch is marked as using sequential indices.
 */
public class BufferBuilder extends DefaultedVertexConsumer implements BufferVertexConsumer {
    /** buffer */
    private ByteBuffer f_85648_;
    /** nextElementByte */
    private int f_85652_;
    /** vertices */
    private int f_85654_;
    /** elementIndex */
    private int f_85656_;
    /** format */
    private VertexFormat f_85658_;
    /** mode */
    private VertexFormat.Mode f_85657_;
    /** building */
    private boolean f_85661_;
    /** fastFormat: NEW_ENTITY, written by the combined vertex call */
    private boolean f_85659_;
    /** fullFormat: with overlay coordinates */
    private boolean f_85660_;
    /** indexOnly (sorted-index rebuilds; never set here) */
    private boolean f_166762_;
    private VertexFormatElement currentElement;
    private int renderedBufferCount;
    private int renderedBufferPointer;

    public BufferBuilder(int capacity) {
        // Allocates exactly capacity bytes as a Java direct buffer, whereas Minecraft's allocates
        // six times capacity with its own off-heap allocator.
        f_85648_ = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** ensureCapacity: room for {@code increaseAmount} more bytes after f_85652_. */
    private void m_85722_(int increaseAmount) {
        if (f_85652_ + increaseAmount <= f_85648_.capacity()) return;
        int capacity = f_85648_.capacity();
        // Grows by the larger of increaseAmount and the capacity capped at 2 MiB plus 256, e.g.
        // 1024 + max(40, 1280) = 2304 bytes, whereas Minecraft's grows by increaseAmount rounded
        // up to a multiple of 2 MiB.
        int grown = capacity + Math.max(increaseAmount, Math.min(capacity, 2 * 1024 * 1024) + 256);
        ByteBuffer bigger = ByteBuffer.allocateDirect(grown).order(ByteOrder.LITTLE_ENDIAN);
        bigger.put(0, f_85648_, 0, capacity);
        f_85648_ = bigger;
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (f_85661_) throw new IllegalStateException("Already building!");
        f_85661_ = true;
        f_85657_ = mode;
        f_85658_ = format;
        currentElement = format.m_86023_().get(0);
        f_85656_ = 0;
        f_85654_ = 0;
        // Only f_85812_ takes the fast path here, whereas Minecraft's also takes it for its block
        // format, which writes no overlay.
        f_85659_ = format == DefaultVertexFormat.f_85812_;
        f_85660_ = format == DefaultVertexFormat.f_85812_;
        f_166762_ = false;
        m_85722_(format.m_86020_());
    }

    public boolean building() { return f_85661_; }

    /** end: closes the batch; its bytes stay valid until every returned buffer is released. */
    public RenderedBuffer m_231175_() {
        if (!f_85661_) throw new IllegalStateException("Not building!");
        if (f_85656_ != 0) throw new IllegalStateException("Not filled all elements of the vertex");
        f_85661_ = false;
        DrawState state = new DrawState(f_85658_, f_85654_, f_85657_.m_166958_(f_85654_), f_85657_, f_166762_, true);
        RenderedBuffer rendered = new RenderedBuffer(renderedBufferPointer, state);
        renderedBufferCount++;
        renderedBufferPointer = f_85652_;
        f_85654_ = 0;
        currentElement = null;
        return rendered;
    }

    private void releaseRenderedBuffer() {
        if (--renderedBufferCount == 0 && !f_85661_) {
            f_85652_ = 0;
            renderedBufferPointer = 0;
        }
    }

    // ---- element-wise writing ----

    private boolean at(VertexFormatElement.Usage usage) {
        if (!f_85661_) throw new IllegalStateException("Not building!");
        return currentElement.usage() == usage;
    }

    /** nextElement: moves past the current element (and any padding); wraps to 0 after the last one. */
    private void nextElement() {
        var elements = f_85658_.m_86023_();
        f_85652_ += currentElement.m_86050_();
        f_85656_ = (f_85656_ + 1) % elements.size();
        currentElement = elements.get(f_85656_);
        if (currentElement.usage() == VertexFormatElement.Usage.PADDING) nextElement();
        else if (f_85824_ && currentElement.usage() == VertexFormatElement.Usage.COLOR) m_6122_(defaultR, defaultG, defaultB, defaultA);
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) {
        if (!at(VertexFormatElement.Usage.POSITION) || currentElement.type() != VertexFormatElement.Type.FLOAT)
            throw new IllegalStateException("Position is not the current element: " + currentElement);
        f_85648_.putFloat(f_85652_, (float) x);
        f_85648_.putFloat(f_85652_ + 4, (float) y);
        f_85648_.putFloat(f_85652_ + 8, (float) z);
        nextElement();
        return this;
    }

    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        if (!at(VertexFormatElement.Usage.COLOR)) return this;
        f_85648_.put(f_85652_, (byte) red);
        f_85648_.put(f_85652_ + 1, (byte) green);
        f_85648_.put(f_85652_ + 2, (byte) blue);
        f_85648_.put(f_85652_ + 3, (byte) alpha);
        nextElement();
        return this;
    }

    @Override public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        if (f_85824_) throw new IllegalStateException("Default color set");
        return super.m_85950_(red, green, blue, alpha);
    }

    @Override public VertexConsumer m_7421_(float u, float v) {
        if (!at(VertexFormatElement.Usage.UV) || currentElement.type() != VertexFormatElement.Type.FLOAT) return this;
        f_85648_.putFloat(f_85652_, u);
        f_85648_.putFloat(f_85652_ + 4, v);
        nextElement();
        return this;
    }

    private VertexConsumer shorts(int u, int v) {
        if (!at(VertexFormatElement.Usage.UV) || currentElement.type() != VertexFormatElement.Type.SHORT) return this;
        f_85648_.putShort(f_85652_, (short) u);
        f_85648_.putShort(f_85652_ + 2, (short) v);
        nextElement();
        return this;
    }

    @Override public VertexConsumer m_7122_(int u, int v) { return shorts(u, v); }

    @Override public VertexConsumer m_7120_(int u, int v) { return shorts(u, v); }

    @Override public VertexConsumer m_5601_(float x, float y, float z) {
        if (!at(VertexFormatElement.Usage.NORMAL)) return this;
        f_85648_.put(f_85652_, BufferVertexConsumer.m_85774_(x));
        f_85648_.put(f_85652_ + 1, BufferVertexConsumer.m_85774_(y));
        f_85648_.put(f_85652_ + 2, BufferVertexConsumer.m_85774_(z));
        nextElement();
        return this;
    }

    @Override public void m_5752_() {
        if (f_85656_ != 0) throw new IllegalStateException("Not filled all elements of the vertex");
        f_85654_++;
        m_85722_(f_85658_.m_86020_());
    }

    /** The combined call writes a NEW_ENTITY vertex directly (36 bytes, padding byte untouched). */
    @Override public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                                  float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        if (f_85824_) throw new IllegalStateException("Default color set");
        if (!f_85659_) {
            super.m_5954_(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ);
            return;
        }
        ByteBuffer b = f_85648_;
        int o = f_85652_;
        b.putFloat(o, x);
        b.putFloat(o + 4, y);
        b.putFloat(o + 8, z);
        b.put(o + 12, (byte) (int) (red * 255.0F));
        b.put(o + 13, (byte) (int) (green * 255.0F));
        b.put(o + 14, (byte) (int) (blue * 255.0F));
        b.put(o + 15, (byte) (int) (alpha * 255.0F));
        b.putFloat(o + 16, u);
        b.putFloat(o + 20, v);
        int i = 24;
        if (f_85660_) {
            b.putShort(o + 24, (short) (overlay & 0xFFFF));
            b.putShort(o + 26, (short) (overlay >> 16 & 0xFFFF));
            i = 28;
        }
        b.putShort(o + i, (short) (light & 0xFFFF));
        b.putShort(o + i + 2, (short) (light >> 16 & 0xFFFF));
        b.put(o + i + 4, BufferVertexConsumer.m_85774_(normalX));
        b.put(o + i + 5, BufferVertexConsumer.m_85774_(normalY));
        b.put(o + i + 6, BufferVertexConsumer.m_85774_(normalZ));
        f_85652_ += i + 8;
        m_5752_();
    }

    /** Vertex count, primitive layout and indices of an ended batch. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            boolean indexOnly, boolean sequentialIndex) {
        public int vertexBufferSize() { return vertexCount * format.m_86020_(); }
    }

    /** An ended batch: a view of the builder's bytes valid until released. */
    public final class RenderedBuffer {
        private final int pointer;
        private final DrawState drawState;
        private boolean released;

        RenderedBuffer(int pointer, DrawState drawState) {
            this.pointer = pointer;
            this.drawState = drawState;
        }

        /** vertexBuffer: the batch's vertex bytes (position 0, little-endian). */
        public ByteBuffer m_231196_() {
            return f_85648_.slice(pointer, drawState.vertexBufferSize()).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** drawState */
        public DrawState m_231198_() { return drawState; }

        /** isEmpty */
        public boolean m_231199_() { return drawState.vertexCount == 0; }

        /** release */
        public void m_231200_() {
            if (released) throw new IllegalStateException("Buffer has already been released!");
            released = true;
            releaseRenderedBuffer();
        }
    }
}

// Stand-in for Minecraft 1.20.1's VertexFormatElement (SRG member names), written from the mod's callers:
// one attribute of a vertex (component type, meaning, count).
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Describes one vertex attribute by component type, meaning, index and count, sizes it as type
 * bytes times count, and binds it to GL according to its meaning. Unlike vanilla, the constructor
 * accepts a non-zero index for any usage, where vanilla throws for every usage other than UV.
 */
public class VertexFormatElement {
    public enum Type {
        FLOAT(4, GL11.GL_FLOAT), UBYTE(1, GL11.GL_UNSIGNED_BYTE), BYTE(1, GL11.GL_BYTE), USHORT(2, GL11.GL_UNSIGNED_SHORT),
        SHORT(2, GL11.GL_SHORT), UINT(4, GL11.GL_UNSIGNED_INT), INT(4, GL11.GL_INT);

        final int size, glType;

        Type(int size, int glType) {
            this.size = size;
            this.glType = glType;
        }
    }

    public enum Usage { POSITION, NORMAL, COLOR, UV, PADDING, GENERIC }

    private final int index;
    private final Type type;
    private final Usage usage;
    private final int count;

    public VertexFormatElement(int index, Type type, Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public Type type() { return type; }
    public Usage usage() { return usage; }

    /** getByteSize */
    public final int m_86050_() { return type.size * count; }

    /** setupBufferState(attribute, offset, stride): float data as floats (colour/normal normalised), uv ints as ints. */
    void setupBufferState(int attribute, long offset, int stride) {
        switch (usage) {
            case PADDING -> { return; }
            case POSITION, GENERIC -> GL20.glVertexAttribPointer(attribute, count, type.glType, false, stride, offset);
            case NORMAL, COLOR -> GL20.glVertexAttribPointer(attribute, count, type.glType, true, stride, offset);
            case UV -> {
                if (type == Type.FLOAT) GL20.glVertexAttribPointer(attribute, count, type.glType, false, stride, offset);
                else GL30.glVertexAttribIPointer(attribute, count, type.glType, stride, offset);
            }
        }
        GL20.glEnableVertexAttribArray(attribute);
    }

    @Override public boolean equals(Object o) {
        return o instanceof VertexFormatElement e && e.index == index && e.type == type && e.usage == usage && e.count == count;
    }

    @Override public int hashCode() { return ((index * 31 + type.hashCode()) * 31 + usage.hashCode()) * 31 + count; }

    @Override public String toString() { return count + "," + usage + "," + type; }
}

// Stand-in for Minecraft 1.21.1's VertexFormatElement record (Mojang names), written from the mod's callers:
// one vertex attribute (type x count), compared by value.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;

public record VertexFormatElement(int id, int index, VertexFormatElement.Type type, VertexFormatElement.Usage usage, int count) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, 0, Type.BYTE, Usage.NORMAL, 3);

    public int byteSize() {
        return type.size() * count;
    }

    public enum Type {
        FLOAT(4, GL11.GL_FLOAT), UBYTE(1, GL11.GL_UNSIGNED_BYTE), BYTE(1, GL11.GL_BYTE), SHORT(2, GL11.GL_SHORT);

        private final int size;
        private final int glType;

        Type(int size, int glType) {
            this.size = size;
            this.glType = glType;
        }

        public int size() {
            return size;
        }

        public int glType() {
            return glType;
        }
    }

    /** How the attribute is fed to GL: normalised (colour, normal), float (position) or integer (packed UV1/UV2). */
    public enum Usage {
        POSITION, NORMAL, COLOR, UV, GENERIC
    }
}

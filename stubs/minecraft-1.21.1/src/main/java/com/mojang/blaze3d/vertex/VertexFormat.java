// Stand-in for Minecraft 1.21.1's VertexFormat (Mojang names), written from the mod's callers: named elements at
// byte offsets, with padding, a vertex size and GL attribute setup.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * This stub lacks the equals and hashCode that Minecraft's VertexFormat defines, so two formats
 * built from the same elements compare by identity here.
 */
public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets;
    private final int vertexSize;

    VertexFormat(List<VertexFormatElement> elements, List<String> names, int[] offsets, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        this.offsets = offsets;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of the element inside a vertex, or -1 if the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    /** Points attribute i at element i of the currently bound array buffer (the bound VAO keeps it). */
    public void setupBufferState() {
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement e = elements.get(i);
            GL20.glEnableVertexAttribArray(i);
            switch (e.usage()) {
                case POSITION, GENERIC -> GL20.glVertexAttribPointer(i, e.count(), e.type().glType(), false, vertexSize, offsets[i]);
                case COLOR, NORMAL -> GL20.glVertexAttribPointer(i, e.count(), e.type().glType(), true, vertexSize, offsets[i]);
                case UV -> {
                    if (e.type() == VertexFormatElement.Type.FLOAT) {
                        GL20.glVertexAttribPointer(i, e.count(), GL11.GL_FLOAT, false, vertexSize, offsets[i]);
                    } else {
                        GL30.glVertexAttribIPointer(i, e.count(), e.type().glType(), vertexSize, offsets[i]);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int offset;

        Builder() {
        }

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            offsets.add(offset);
            offset += element.byteSize();
            return this;
        }

        /** Skips bytes after the elements added so far. */
        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, names, offsets.stream().mapToInt(Integer::intValue).toArray(), offset);
        }
    }

    public enum Mode {
        /**
         * Only QUADS exists in this stub, while Minecraft's Mode also has line, line-strip and
         * triangle modes; for quads indexCount gives the same 6 indices per 4 vertices.
         */
        QUADS(GL11.GL_TRIANGLES, 4, 4);

        public final int asGLMode;
        public final int primitiveLength;
        public final int primitiveStride;

        Mode(int asGLMode, int primitiveLength, int primitiveStride) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
        }

        /** Indices needed to draw the vertices: quads become two triangles each. */
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(GL11.GL_UNSIGNED_SHORT, 2),
        INT(GL11.GL_UNSIGNED_INT, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }

        public static IndexType least(int maxIndex) {
            return (maxIndex & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}

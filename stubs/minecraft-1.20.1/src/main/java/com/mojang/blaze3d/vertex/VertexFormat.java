// Stand-in for Minecraft 1.20.1's VertexFormat (SRG member names; getOffset is Forge's), written from the
// mod's callers: named elements laid out back to back.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VertexFormat {
    private final List<String> names;
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    /** elementMapping: attribute name -> element, in layout order. */
    public VertexFormat(Map<String, VertexFormatElement> elementMapping) {
        names = List.copyOf(elementMapping.keySet());
        elements = List.copyOf(elementMapping.values());
        offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).m_86050_();
        }
        vertexSize = offset;
    }

    /** getVertexSize */
    public int m_86020_() { return vertexSize; }

    /** getElements */
    public List<VertexFormatElement> m_86023_() { return elements; }

    /** getElementAttributeNames */
    public List<String> m_166911_() { return names; }

    public int getOffset(int index) { return offsets[index]; }

    /** setupBufferState: attribute pointers for the bound array buffer; attribute i is element i. */
    public void m_166912_() {
        for (int i = 0; i < elements.size(); i++) elements.get(i).setupBufferState(i, offsets[i], vertexSize);
    }

    @Override public String toString() { return "format: " + names + " " + elements; }

    public enum Mode {
        LINES(GL11.GL_TRIANGLES), LINE_STRIP(GL11.GL_TRIANGLE_STRIP), DEBUG_LINES(GL11.GL_LINES),
        DEBUG_LINE_STRIP(GL11.GL_LINE_STRIP), TRIANGLES(GL11.GL_TRIANGLES),
        TRIANGLE_STRIP(GL11.GL_TRIANGLE_STRIP), TRIANGLE_FAN(GL11.GL_TRIANGLE_FAN), QUADS(GL11.GL_TRIANGLES);

        public final int asGLMode;

        Mode(int asGLMode) {
            this.asGLMode = asGLMode;
        }

        /** indexCount: quads (and lines, drawn as quads) become two triangles. */
        public int m_166958_(int vertices) {
            return this == QUADS || this == LINES ? vertices / 4 * 6 : vertices;
        }
    }
}

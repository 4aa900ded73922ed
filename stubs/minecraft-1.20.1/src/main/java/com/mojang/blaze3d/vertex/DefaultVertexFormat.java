// Stand-in for Minecraft 1.20.1's DefaultVertexFormat (SRG member names), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.vertex.VertexFormatElement.Type;
import com.mojang.blaze3d.vertex.VertexFormatElement.Usage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds only the 36-byte new-entity layout from seven elements. Vanilla's class also defines the
 * other standard formats, such as BLOCK and POSITION_COLOR, which this stub does not have.
 */
public class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormatElement ELEMENT_POSITION = new VertexFormatElement(0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement ELEMENT_COLOR = new VertexFormatElement(0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement ELEMENT_UV0 = new VertexFormatElement(0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement ELEMENT_UV1 = new VertexFormatElement(1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement ELEMENT_UV2 = new VertexFormatElement(2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement ELEMENT_NORMAL = new VertexFormatElement(0, Type.BYTE, Usage.NORMAL, 3);
    public static final VertexFormatElement ELEMENT_PADDING = new VertexFormatElement(0, Type.BYTE, Usage.PADDING, 1);

    /** NEW_ENTITY: position, colour, uv0, overlay (uv1), light (uv2), normal, padding = 36 bytes. */
    public static final VertexFormat f_85812_;

    static {
        Map<String, VertexFormatElement> m = new LinkedHashMap<>();
        m.put("Position", ELEMENT_POSITION);
        m.put("Color", ELEMENT_COLOR);
        m.put("UV0", ELEMENT_UV0);
        m.put("UV1", ELEMENT_UV1);
        m.put("UV2", ELEMENT_UV2);
        m.put("Normal", ELEMENT_NORMAL);
        m.put("Padding", ELEMENT_PADDING);
        f_85812_ = new VertexFormat(m);
    }
}

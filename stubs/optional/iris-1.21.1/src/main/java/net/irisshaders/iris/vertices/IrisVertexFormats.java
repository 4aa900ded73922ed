// Stand-in for Iris (1.21.1)'s IrisVertexFormats, written from the mod's reflective caller (IrisGpuBridge), which
// checks the layout: Minecraft's entity format (36 bytes), then iris_Entity (3 shorts) at 36, mc_midTexCoord
// (2 floats) at 42 and at_tangent (4 bytes) at 50: 54 bytes, 9 elements. Its attributes are named as a pack program's
// inputs (iris_Position, ...), the names its programs bind them under.
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexFormatElement.Type;
import com.mojang.blaze3d.vertex.VertexFormatElement.Usage;

public final class IrisVertexFormats {
    // Entity ids are integers (ivec3 in the shaders); the tangent is a normalised signed vec4.
    private static final VertexFormatElement ENTITY_ID = new VertexFormatElement(10, 0, Type.SHORT, Usage.UV, 3);
    private static final VertexFormatElement MID_TEXTURE = new VertexFormatElement(11, 0, Type.FLOAT, Usage.UV, 2);
    private static final VertexFormatElement TANGENT = new VertexFormatElement(12, 0, Type.BYTE, Usage.NORMAL, 4);

    public static final VertexFormat ENTITY = VertexFormat.builder()
            .add("iris_Position", VertexFormatElement.POSITION)
            .add("iris_Color", VertexFormatElement.COLOR)
            .add("iris_UV0", VertexFormatElement.UV0)
            .add("iris_UV1", VertexFormatElement.UV1)
            .add("iris_UV2", VertexFormatElement.UV2)
            .add("iris_Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .add("iris_Entity", ENTITY_ID)
            .add("mc_midTexCoord", MID_TEXTURE)
            .add("at_tangent", TANGENT)
            .build();

    private IrisVertexFormats() {
    }
}

// Stand-in for Oculus (Iris for Forge 1.20.1)'s IrisVertexFormats, written from the mod's reflective caller (IrisGpuBridge), which checks the
// layout: Minecraft's entity format (36 bytes), then iris_Entity (3 shorts) at 36, mc_midTexCoord (2 floats) at 42,
// at_tangent (4 bytes) at 50 and 2 bytes of padding: 56 bytes. Minecraft's elements are named as the pack's programs
// read them (iris_Position, iris_Color, iris_UV0, iris_UV1, iris_UV2, iris_Normal).
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexFormatElement.Type;
import com.mojang.blaze3d.vertex.VertexFormatElement.Usage;

import java.util.LinkedHashMap;
import java.util.Map;

public final class IrisVertexFormats {
    public static final VertexFormat ENTITY;

    static {
        VertexFormat entity = DefaultVertexFormat.f_85812_;
        Map<String, VertexFormatElement> elements = new LinkedHashMap<>();
        // Minecraft's elements under the names a pack's programs read them by (iris_Position ...; the padding keeps its name).
        for (int i = 0; i < entity.m_86023_().size(); i++) {
            String name = entity.m_166911_().get(i);
            elements.put(name.equals("Padding") ? name : "iris_" + name, entity.m_86023_().get(i));
        }
        // Entity ids are integers (ivec3 in the shaders); the tangent is a normalised signed vec4.
        elements.put("iris_Entity", new VertexFormatElement(11, Type.SHORT, Usage.UV, 3));
        elements.put("mc_midTexCoord", new VertexFormatElement(12, Type.FLOAT, Usage.UV, 2));
        elements.put("at_tangent", new VertexFormatElement(13, Type.BYTE, Usage.NORMAL, 4));
        elements.put("Padding2", new VertexFormatElement(0, Type.BYTE, Usage.PADDING, 2));
        ENTITY = new VertexFormat(elements);
    }

    private IrisVertexFormats() {
    }
}

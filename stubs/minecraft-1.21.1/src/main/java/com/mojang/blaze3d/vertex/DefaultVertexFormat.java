// Stand-in for Minecraft 1.21.1's DefaultVertexFormat (Mojang names), written from the mod's callers.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** 36 bytes: position 3 floats, colour 4 ubytes, uv0 2 floats, overlay 2 shorts, light 2 shorts, normal 3 bytes + 1 pad. */
    public static final VertexFormat NEW_ENTITY = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .build();

    private DefaultVertexFormat() {
    }
}

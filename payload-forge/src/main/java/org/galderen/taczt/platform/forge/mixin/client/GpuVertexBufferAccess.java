/*
 * Exposes private VertexBuffer fields to outside code. It gives a getter for the GL buffer id and
 * setters for format, sequential index buffer, index count and draw mode.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VertexBuffer.class)
public interface GpuVertexBufferAccess {
    @Accessor("vertexBufferId")
    int taczt$bufferId();

    /**
     * A void accessor taking one argument is a setter, so each of these writes the named field
     * directly.
     */
    @Accessor("format")
    void taczt$format(VertexFormat format);

    @Accessor("sequentialIndices")
    void taczt$indices(RenderSystem.AutoStorageIndexBuffer indices);

    @Accessor("indexCount")
    void taczt$count(int count);

    @Accessor("mode")
    void taczt$mode(VertexFormat.Mode mode);
}

/*
 * Exposes VertexBuffer's GL buffer id for reading, and its format, sequential index buffer, index
 * count and draw mode for direct writing.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VertexBuffer.class)
public interface GpuVertexBufferAccess {
    /**
     * Mixin generates the accessor bodies; a VertexBuffer instance is cast to this interface to
     * call them.
     */
    @Accessor("vertexBufferId") int taczt$bufferId();
    @Accessor("format") void taczt$format(VertexFormat format);
    @Accessor("sequentialIndices") void taczt$indices(RenderSystem.AutoStorageIndexBuffer indices);
    @Accessor("indexCount") void taczt$count(int count);
    @Accessor("mode") void taczt$mode(VertexFormat.Mode mode);
}

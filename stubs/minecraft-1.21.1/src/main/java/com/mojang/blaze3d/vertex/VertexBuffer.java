// Stand-in for Minecraft 1.21.1's VertexBuffer (Mojang names), written from the mod's callers and the fields
// GpuVertexBufferAccess reads and writes: vertexBufferId (the GL array buffer), format, sequentialIndices,
// indexCount and mode. It uploads MeshData into its own vertex array and draws it with a shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexBufferId;
    private int arrayObjectId;
    private VertexFormat format;
    private RenderSystem.AutoStorageIndexBuffer sequentialIndices;
    private int indexCount;
    private VertexFormat.Mode mode;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        RenderSystem.assertOnRenderThread();
        vertexBufferId = GL15.glGenBuffers();
        arrayObjectId = GL30.glGenVertexArrays();
    }

    /** Uploads the mesh's vertices into this (bound) buffer and sets it up to draw them with sequential indices. */
    public void upload(MeshData mesh) {
        try (mesh) {
            MeshData.DrawState state = mesh.drawState();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertexBuffer(), usage.id);
            if (state.format() != format) {
                state.format().setupBufferState();
                format = state.format();
            }
            sequentialIndices = RenderSystem.getSequentialBuffer(state.mode());
            sequentialIndices.bind(state.indexCount());
            indexCount = state.indexCount();
            mode = state.mode();
        }
    }

    public void bind() {
        BufferUploader.invalidate();
        GlStateManager._glBindVertexArray(arrayObjectId);
    }

    /** Draws the bound buffer's indices; the caller has applied a shader. */
    public void draw() {
        VertexFormat.IndexType type = sequentialIndices != null ? sequentialIndices.type() : VertexFormat.IndexType.INT;
        GL11.glDrawElements(mode.asGLMode, indexCount, type.asGLType, 0L);
    }

    /**
     * Gives the shader the matrices and what RenderSystem holds (shader textures as Sampler0..11, colour, fog, the
     * two lights), applies it, draws and clears it. A shader without a GL program (id 0, no window) draws nothing.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (indexCount == 0 || shader == null) return;
        for (int i = 0; i < 12; i++) shader.setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        shader.MODEL_VIEW_MATRIX.set(modelView);
        shader.PROJECTION_MATRIX.set(projection);
        shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        shader.FOG_START.set(RenderSystem.getShaderFogStart());
        shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        shader.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        RenderSystem.setupShaderLights(shader);
        shader.apply();
        if (shader.getId() != 0) draw();
        shader.clear();
    }

    @Override
    public void close() {
        if (vertexBufferId != 0) GL15.glDeleteBuffers(vertexBufferId);
        if (arrayObjectId != 0) GL30.glDeleteVertexArrays(arrayObjectId);
        vertexBufferId = arrayObjectId = 0;
    }

    public enum Usage {
        DYNAMIC(GL15.GL_DYNAMIC_DRAW);

        final int id;

        Usage(int id) {
            this.id = id;
        }
    }
}

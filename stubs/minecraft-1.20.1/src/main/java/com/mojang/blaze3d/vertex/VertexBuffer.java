// Stand-in for Minecraft 1.20.1's VertexBuffer (SRG member names; the fields carry the names that
// GpuVertexBufferAccess's @Accessor annotations use), written from the mod's callers: a GL vertex
// array with its vertex and index buffers, drawn as indexed primitives with a shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Wraps a GL vertex array with a vertex buffer and an index buffer, uploads one ended batch and
 * draws it as indexed primitives. Unlike vanilla, upload never writes this object's own index
 * buffer, so every batch draws with the shared sequential indices. Its drawWithShader also sets
 * fewer uniforms: it leaves out the texture matrix, game time, screen size and line width. Neither
 * method checks for the render thread or defers the call to it.
 */
public class VertexBuffer implements AutoCloseable {
    public enum Usage {
        STATIC(GL15.GL_STATIC_DRAW), DYNAMIC(GL15.GL_DYNAMIC_DRAW);

        final int id;

        Usage(int id) { this.id = id; }
    }

    private final Usage usage;
    /** vertexBufferId */
    private int f_231217_;
    private int indexBufferId;
    private int arrayObjectId;
    /** format */
    private VertexFormat f_85917_;
    /** sequentialIndices */
    private RenderSystem.AutoStorageIndexBuffer f_166865_;
    private int indexType = GL11.GL_UNSIGNED_INT;
    /** indexCount */
    private int f_166863_;
    /** mode */
    private VertexFormat.Mode f_166864_;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        f_231217_ = GL15.glGenBuffers();
        indexBufferId = GL15.glGenBuffers();
        arrayObjectId = GL30.glGenVertexArrays();
    }

    /** upload: vertex bytes, attribute layout (when the format changes) and sequential indices; releases the batch. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        try {
            BufferBuilder.DrawState state = buffer.m_231198_();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, f_231217_);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer.m_231196_(), usage.id);
            if (state.format() != f_85917_) {
                state.format().m_166912_();
                f_85917_ = state.format();
            }
            f_166865_ = RenderSystem.getSequentialBuffer(state.mode());
            f_166865_.m_221946_(state.indexCount());
            f_166863_ = state.indexCount();
            f_166864_ = state.mode();
        } finally {
            buffer.m_231200_();
        }
    }

    /** bind */
    public void m_85921_() {
        BufferUploader.m_166835_();
        GlStateManager._glBindVertexArray(arrayObjectId);
    }

    /** unbind */
    public static void m_85931_() {
        BufferUploader.m_166835_();
        GlStateManager._glBindVertexArray(0);
    }

    /** draw */
    public void m_166882_() {
        int type = f_166865_ != null ? f_166865_.type() : indexType;
        GL11.glDrawElements(f_166864_.asGLMode, f_166863_, type, 0L);
    }

    /** drawWithShader: sets the standard uniforms and samplers from RenderSystem, applies, draws, clears. */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        for (int i = 0; i < 12; i++) shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_200956_ != null) shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        RenderSystem.setupShaderLights(shader);
        shader.m_173363_();
        m_166882_();
        shader.m_173362_();
    }

    @Override public void close() {
        if (f_231217_ >= 0) {
            GL15.glDeleteBuffers(f_231217_);
            f_231217_ = -1;
        }
        if (indexBufferId >= 0) {
            GL15.glDeleteBuffers(indexBufferId);
            indexBufferId = -1;
        }
        if (arrayObjectId >= 0) {
            GL30.glDeleteVertexArrays(arrayObjectId);
            arrayObjectId = -1;
        }
    }
}

// Stand-in for Minecraft 1.20.1's BufferUploader (SRG member names), written from the mod's callers:
// draws an ended batch through one shared VertexBuffer per format with the current shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.ShaderInstance;

import java.util.IdentityHashMap;
import java.util.Map;

public class BufferUploader {
    private BufferUploader() {}

    private static VertexBuffer lastImmediateBuffer;
    private static final Map<VertexFormat, VertexBuffer> IMMEDIATE = new IdentityHashMap<>();

    /** reset: forgets the immediate buffer and unbinds it. */
    public static void m_231208_() {
        if (lastImmediateBuffer != null) {
            lastImmediateBuffer = null;
            VertexBuffer.m_85931_();
        }
    }

    /** invalidate: forgets the immediate buffer (someone else bound a vertex array). */
    public static void m_166835_() { lastImmediateBuffer = null; }

    /** drawWithShader: uploads and draws with RenderSystem's shader and matrices; no shader = nothing drawn. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null || buffer.m_231199_()) {
            buffer.m_231200_();
            return;
        }
        VertexBuffer vb = IMMEDIATE.computeIfAbsent(buffer.m_231198_().format(), f -> new VertexBuffer(VertexBuffer.Usage.DYNAMIC));
        if (lastImmediateBuffer != vb) {
            vb.m_85921_();
            lastImmediateBuffer = vb;
        }
        vb.m_231221_(buffer);
        vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
    }
}

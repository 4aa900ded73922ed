// Stand-in for Minecraft 1.21.1's BufferUploader (Mojang names), written from the mod's callers: draws a finished
// mesh through one shared VertexBuffer per format and forgets its binding when callers changed GL bindings.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

public final class BufferUploader {
    private static final Map<VertexFormat, VertexBuffer> IMMEDIATE = new HashMap<>();
    private static VertexBuffer lastImmediateBuffer;

    private BufferUploader() {
    }

    /** Called after code bound its own vertex array or buffers, so the next draw binds again. */
    public static void invalidate() {
        lastImmediateBuffer = null;
    }

    /**
     * Uploads and draws the mesh with the current shader and matrices. With no shader, or a stand-in shader that
     * has no GL program (id 0), nothing can be drawn: the mesh is only released and no GL call is made.
     */
    public static void drawWithShader(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null || shader.getId() == 0) {
            mesh.close();
            return;
        }
        VertexBuffer buffer = IMMEDIATE.computeIfAbsent(mesh.drawState().format(), format -> new VertexBuffer(VertexBuffer.Usage.DYNAMIC));
        if (buffer != lastImmediateBuffer) {
            buffer.bind();
            lastImmediateBuffer = buffer;
        }
        buffer.upload(mesh);
        buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
    }
}

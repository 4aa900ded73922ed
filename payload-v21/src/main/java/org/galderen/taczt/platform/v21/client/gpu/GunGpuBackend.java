/*
 * Skins gun meshes on the GPU and draws them in one of two ways. In the feedback path, draw runs a
 * vertex shader, plus a geometry shader when an Iris bridge is active, that reads bone data from a
 * palette texture buffer on unit 11. Transform feedback writes the results into one shared output
 * buffer, which is then drawn as quads with the RenderType's shader. In the direct path,
 * drawDirect draws the mesh's indexed copy with a palette-aware shader instead. upload builds the
 * per-model Mesh objects both paths read. Draw methods save the GL and RenderSystem state they
 * touch and restore it in finally blocks.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.v21.TacztForge;
import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.v21.mixin.client.GpuVertexBufferAccess;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryUtil;

public final class GunGpuBackend implements AutoCloseable {
    /**
     * Read once from a system property. When set, draw captures framebuffers even without Iris,
     * and validateState throws if the caller's framebuffer binding changed or glGetError reports
     * an error.
     */
    private static final boolean VALIDATE_STATE = Boolean.getBoolean("taczt.render.validateState");
    /**
     * Static, so it counts passed validations across all backend instances.
     */
    public static long stateChecks;
    public final PaletteRing palette;
    public final IrisGpuBridge iris;
    public final String shaderPack;
    /**
     * Uniform locations are looked up once after linking. irisIdsUniform stays -1 without Iris,
     * but draw only writes it when iris is non-null.
     */
    private final int program, feedback, baseUniform, countUniform, paletteUniform, irisIdsUniform;
    /**
     * The single transform-feedback destination, reused and overwritten by every feedback draw.
     * ensureOutput grows it, and its format, mode, index buffer and count are set through the
     * accessor mixin because the GPU writes the data, not VertexBuffer.upload.
     */
    private final VertexBuffer output = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
    /**
     * Byte size of output's current data store. It starts at 0, so the first ensureOutput always
     * allocates.
     */
    private int capacity;
    private DirectGunShader direct;
    private IrisDirectDraw irisDirect;
    private boolean directFailed;
    public final GpuStageTimers timers;
    /**
     * Running statistics. uploadBytes grows only when the palette ring is not persistent.
     */
    public long directDraws, verticesDrawn, trianglesDrawn, draws, transforms, uploadBytes, instances;

    public GunGpuBackend(boolean persistent) throws IOException {
        RenderSystem.assertOnRenderThread();
        // Chosen once per backend. The bridge decides the shader variant, the transform primitive,
        // the output vertex format and which direct path drawDirect uses.
        iris = IrisGpuBridge.activeBridge();
        shaderPack = iris == null ? null : iris.packName();
        try {
            program = link(iris != null);
        } catch (IOException | RuntimeException error) {
            // output is created by a field initializer, so it must be released here when linking
            // fails. Later failures also delete the feedback object and the program.
            output.close();
            throw error;
        }
        feedback = GL40.glGenTransformFeedbacks();
        baseUniform = GL20.glGetUniformLocation(program, "PaletteBase");
        countUniform = GL20.glGetUniformLocation(program, "BoneCount");
        paletteUniform = GL20.glGetUniformLocation(program, "Palette");
        irisIdsUniform = iris == null ? -1 : GL20.glGetUniformLocation(program, "IrisIds");
        try {
            palette = new PaletteRing(persistent);
        } catch (RuntimeException error) {
            output.close();
            GL40.glDeleteTransformFeedbacks(feedback);
            GL20.glDeleteProgram(program);
            throw error;
        }
        // Timers exist only when taczt.profile.gpu is set, and every use is guarded by a null
        // check.
        timers = Boolean.getBoolean("taczt.profile.gpu") ? new GpuStageTimers() : null;
        // A failure to build the non-Iris direct shader is logged and recorded rather than thrown,
        // so the feedback path still works and drawDirect simply returns false.
        if (iris == null) try {
            direct = new DirectGunShader();
        } catch (IOException | RuntimeException error) {
            directFailed = true;
            TacztForge.logBenchmark("DIRECT_UNAVAILABLE " + error);
        }
        // Without this object, drawDirect returns false under Iris.
        if (iris != null && IrisDirectSource.enabled()) irisDirect = new IrisDirectDraw();
    }

    /**
     * Compiles the vertex shader, and the geometry shader for Iris, from classpath resources. It
     * declares the feedback varyings, then links. Varyings only take effect at the next link, so
     * they must be set before glLinkProgram. Shader objects are deleted in every case once linking
     * is done. On any failure, the program is deleted too.
     */
    private static int link(boolean iris) throws IOException {
        String source;
        try (var stream = GunGpuBackend.class.getResourceAsStream("/assets/taczaccelerated/shaders/gun_transform_v21.vsh")) {
            if (stream == null) throw new IOException("Missing gun transform shader");
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        int vertex = GL20.glCreateShader(GL20.GL_VERTEX_SHADER), program = GL20.glCreateProgram(), geometry = 0;
        try {
            GL20.glShaderSource(vertex, source);
            GL20.glCompileShader(vertex);
            // Compile and link failures become IOExceptions carrying the driver's info log, which
            // the constructor cleans up after.
            if (GL20.glGetShaderi(vertex, GL20.GL_COMPILE_STATUS) == 0) throw new IOException(GL20.glGetShaderInfoLog(vertex));
            GL20.glAttachShader(program, vertex);
            if (iris) {
                geometry = GL20.glCreateShader(GL32.GL_GEOMETRY_SHADER);
                try (var stream = GunGpuBackend.class.getResourceAsStream("/assets/taczaccelerated/shaders/gun_iris.geom")) {
                    if (stream == null) throw new IOException("Missing Iris geometry shader");
                    GL20.glShaderSource(geometry, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                }
                GL20.glCompileShader(geometry);
                if (GL20.glGetShaderi(geometry, GL20.GL_COMPILE_STATUS) == 0) throw new IOException(GL20.glGetShaderInfoLog(geometry));
                GL20.glAttachShader(program, geometry);
            }
            // Interleaved capture writes the varyings in this order into each output vertex. The
            // buffer is later read as NEW_ENTITY, or as the bridge's transformFeedbackFormat, so
            // names, order and sizes must agree with that format.
            GL30.glTransformFeedbackVaryings(program, iris ? new String[]{"IrisPosition","IrisColor","IrisUV","IrisOverlay","IrisLight","IrisNormal","IrisIds01","IrisId2MidU","IrisMidUV","IrisMidVTangent","IrisTangentPad"} :
                new String[]{"PackedPosition","PackedColor","PackedUV","PackedOverlay","PackedLight","PackedNormal"}, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IOException(GL20.glGetProgramInfoLog(program));
            return program;
        } catch (Throwable error) {
            GL20.glDeleteProgram(program);
            throw error;
        } finally {
            // geometry stays 0 unless the Iris branch created it, so only real shader objects are
            // deleted.
            GL20.glDeleteShader(vertex);
            if (geometry != 0) GL20.glDeleteShader(geometry);
        }
    }

    /**
     * Uploads the raw vertex bytes with a 36-byte stride: attribute 0 is 3 floats at 0, attribute
     * 1 is 2 floats at 12, attribute 2 is 3 floats at 20, and attribute 3 is one int at 32. This
     * follows from 12+8=20, 20+12=32 and 32+4=36. glVertexAttribIPointer keeps attribute 3 an
     * integer instead of converting it to float.
     */
    public Mesh upload(GunMesh data) {
        RenderSystem.assertOnRenderThread();
        // The caller's VAO and array buffer are restored in finally. BufferUploader.invalidate
        // then drops vanilla's cached binding, which raw GL calls made stale.
        int savedVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int savedVbo = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int vao = GL30.glGenVertexArrays(), vbo = GL15.glGenBuffers();
        // Native memory that is freed in finally on both success and failure.
        ByteBuffer buffer = MemoryUtil.memAlloc(data.vertices.length);
        Mesh result = null;
        try {
            buffer.put(data.vertices).flip();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12);
            GL20.glEnableVertexAttribArray(2);
            GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20);
            GL20.glEnableVertexAttribArray(3);
            GL30.glVertexAttribIPointer(3, 1, GL11.GL_INT, 36, 32);
            result = new Mesh(data, vao, vbo);
            // The indexed copy for drawDirect is always built, but the Iris source only when an
            // IrisDirectDraw exists.
            result.uploadIndexed();
            if (irisDirect != null) result.uploadIrisSource();
            return result;
        } catch (Throwable error) {
            // Once a Mesh exists, its close deletes vao and vbo plus any sub-uploads. Before that,
            // only the raw handles exist.
            if (result != null) result.close();
            else {
                GL30.glDeleteVertexArrays(vao);
                GL15.glDeleteBuffers(vbo);
            }
            throw error;
        } finally {
            MemoryUtil.memFree(buffer);
            GL30.glBindVertexArray(savedVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, savedVbo);
            BufferUploader.invalidate();
        }
    }

    /**
     * Reads the three Iris ids from the bridge on every call. Without Iris, zeros are passed and
     * never used.
     */
    public void draw(Mesh mesh, int paletteOffset, int count, RenderType type, Matrix4f view, Matrix4f projection) {
        draw(mesh, paletteOffset, count, type, view, projection,
            iris == null ? 0 : iris.entity(), iris == null ? 0 : iris.blockEntity(), iris == null ? 0 : iris.item());
    }

    /**
     * Two passes. First, with rasterizer discard on, an instanced draw writes vertexCount × count
     * skinned vertices into output. Then output is drawn as quads with the RenderType's shader.
     * For example, vertexCount 240 and count 3 give 720 vertices, 1080 indices and 360 triangles.
     */
    void draw(Mesh mesh, int paletteOffset, int count, RenderType type, Matrix4f view, Matrix4f projection,
              int entityId, int blockEntityId, int itemId) {
        RenderSystem.assertOnRenderThread();
        // Framebuffers are captured only when Iris or validation needs them; otherwise the value
        // is 0L and never used.
        long framebuffers = iris == null && !VALIDATE_STATE ? 0L : FramebufferBindings.capture();
        ShaderInstance previousShader = RenderSystem.getShader();
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousFeedback = GL11.glGetInteger(GL40.GL_TRANSFORM_FEEDBACK_BINDING);
        int previousOutput = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int previousTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean rasterizerDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        // Unit 11 must be active before querying the texture-buffer binding, because that binding
        // is per texture unit. The value is saved for the finally block.
        GlStateManager._activeTexture(GL13.GL_TEXTURE11);
        int previousBoundTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        try {
            // multiplyExact throws ArithmeticException instead of wrapping to a small or negative
            // vertex count.
            int vertices = Math.multiplyExact(mesh.data.vertexCount, count);
            ensureOutput(vertices);
            // One palette slice per instance, so the size scales with count. The same quantity is
            // added to uploadBytes when the ring is not persistent.
            palette.upload(paletteOffset, mesh.data.paletteBones * BonePalette.STRIDE * count);
            if (!palette.persistent) uploadBytes += (long)mesh.data.paletteBones * BonePalette.STRIDE * count;
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._glUseProgram(program);
            GL20.glUniform1i(paletteUniform, 11);
            // Integer division, so an offset of 320 gives a base of 20.
            GL20.glUniform1i(baseUniform, paletteOffset / 16);
            GL20.glUniform1i(countUniform, mesh.data.paletteBones);
            if (iris != null) GL20.glUniform3i(irisIdsUniform, entityId, blockEntityId, itemId);
            GL30.glBindVertexArray(mesh.vao);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, feedback);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, ((GpuVertexBufferAccess)output).taczt$bufferId());
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            int timerQuery = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.TRANSFORM);
            int profileQuery = RenderPassProfiler.ENABLED ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/transform") : -1;
            // Feedback is begun in POINTS mode. Without Iris, the draw itself uses points. With
            // Iris, LINES_ADJACENCY input goes through the geometry shader, whose output must then
            // be points.
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            // Instances are processed in order, so output holds count copies of the mesh back to
            // back.
            try { GL31.glDrawArraysInstanced(iris == null ? GL11.GL_POINTS : GL32.GL_LINES_ADJACENCY, 0, mesh.data.vertexCount, count); }
            finally { GL30.glEndTransformFeedback(); if (timers != null) timers.end(timerQuery); RenderPassProfiler.end(profileQuery); }
            transforms++;
            instances += count;
            // Transform state is restored before the second pass so setupRenderState and the draw
            // see the caller's bindings. The outer finally repeats the restore to cover
            // exceptions.
            if (!rasterizerDiscard) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, previousFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousOutput);
            GlStateManager._glUseProgram(previousProgram);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousBoundTexture);
            GlStateManager._activeTexture(previousTexture);

            type.setupRenderState();
            try {
                output.bind();
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
                // Two triangles per quad, so 4 vertices need 6 indices. The accessors store the
                // sequential index buffer and count so drawWithShader can use GPU-written data.
                indices.bind(vertices / 4 * 6);
                var outputAccess = (GpuVertexBufferAccess)output;
                outputAccess.taczt$indices(indices);
                outputAccess.taczt$count(vertices / 4 * 6);
                int drawQuery = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
                profileQuery = RenderPassProfiler.ENABLED ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/feedback/" + RenderSystem.getShader().getName()) : -1;
                try { output.drawWithShader(view, projection, RenderSystem.getShader()); }
                finally { if (timers != null) timers.end(drawQuery); RenderPassProfiler.end(profileQuery); }
                draws++;
                verticesDrawn += vertices;
                // Quads have 4 vertices and 2 triangles, so triangles are vertices / 2.
                trianglesDrawn += vertices / 2;
            } finally {
                type.clearRenderState();
            }
        } finally {
            // Runs even on failure. Each saved binding is put back, with unit 11's texture
            // restored before the active unit is switched back.
            if (rasterizerDiscard) GL11.glEnable(GL30.GL_RASTERIZER_DISCARD); else GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, previousFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousOutput);
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousBoundTexture);
            GlStateManager._activeTexture(previousTexture);
            GlStateManager._glUseProgram(previousProgram);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            RenderSystem.setShader(() -> previousShader);
            if (iris != null || VALIDATE_STATE) FramebufferBindings.restore(framebuffers);
            BufferUploader.invalidate();
            // Runs last, so it checks the caller's restored state and any GL error left by the
            // draw.
            validateState(framebuffers);
        }
    }

    /**
     * Returns false when no direct path is available or it declines the mesh. Only a true result
     * updates the draw counters.
     */
    public boolean drawDirect(Mesh mesh, int paletteOffset, RenderType type, Matrix4f view, Matrix4f projection) {
        return drawDirect(mesh, paletteOffset, type, view, projection, iris == null ? 0 : iris.entity(),
            iris == null ? 0 : iris.blockEntity(), iris == null ? 0 : iris.item());
    }

    boolean drawDirect(Mesh mesh, int paletteOffset, RenderType type, Matrix4f view, Matrix4f projection,
                       int entityId, int blockEntityId, int itemId) {
        // Under Iris, drawing is delegated to IrisDirectDraw. Only the shader, program and
        // framebuffers are saved and restored here.
        if (iris != null) {
            if (irisDirect == null) return false;
            long framebuffers = FramebufferBindings.capture();
            ShaderInstance previousShader = RenderSystem.getShader();
            int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            try {
                try {
                    type.setupRenderState();
                    if (irisDirect.draw(mesh, palette, paletteOffset, RenderSystem.getShader(), view, projection,
                        entityId, blockEntityId, itemId, timers)) {
                        directDraws++; draws++; instances++;
                        verticesDrawn += mesh.data.vertexCount;
                        trianglesDrawn += mesh.data.vertexCount / 2;
                        if (!palette.persistent) uploadBytes += (long)mesh.data.paletteBones * BonePalette.STRIDE;
                        return true;
                    }
                } finally {
                    type.clearRenderState();
                }
            } finally {
                RenderSystem.setShader(() -> previousShader);
                GlStateManager._glUseProgram(previousProgram);
                FramebufferBindings.restore(framebuffers);
                validateState(framebuffers);
            }
            return false;
        }
        // The non-Iris direct path draws one instance from the mesh's indexed VAO with
        // DirectGunShader.
        if (directFailed || direct == null) return false;
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        ShaderInstance previousShader = RenderSystem.getShader();
        // Reads unit 11's texture-buffer binding, then switches back, so setupRenderState runs
        // with the caller's active unit.
        GlStateManager._activeTexture(GL13.GL_TEXTURE11);
        int previousBoundTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GlStateManager._activeTexture(previousTexture);
        boolean applied = false;
        try {
            type.setupRenderState();
            // These early returns still reach finally, where applied is false, so direct.clear is
            // skipped.
            if (RenderSystem.getShader() != GameRenderer.getRendertypeEntityCutoutShader()) return false;
            // Only the exact ShaderInstance class is drawn directly; subclasses are skipped.
            if (RenderSystem.getShader().getClass() != ShaderInstance.class) return false;
            // A single instance, so the palette size is not multiplied by a count.
            palette.upload(paletteOffset, mesh.data.paletteBones * BonePalette.STRIDE);
            direct.apply(paletteOffset, view, projection);
            applied = true;
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._activeTexture(previousTexture);
            // False when the mesh has no indexed VAO.
            if (!mesh.ensureIndexed()) return false;
            GL30.glBindVertexArray(mesh.directVao);
            int drawQuery = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
            int profileQuery = RenderPassProfiler.ENABLED ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/direct/vanilla") : -1;
            // Draws vertexCount / 4 × 6 indices; 240 vertices give 360 indices.
            try { GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.data.vertexCount / 4 * 6, GL11.GL_UNSIGNED_INT, 0L); }
            finally { if (timers != null) timers.end(drawQuery); RenderPassProfiler.end(profileQuery); }
            directDraws++; draws++; instances++;
            verticesDrawn += mesh.data.vertexCount;
            trianglesDrawn += mesh.data.vertexCount / 2;
            if (!palette.persistent) uploadBytes += (long)mesh.data.paletteBones * BonePalette.STRIDE;
            return true;
        } finally {
            // Clears the direct shader only if apply has run.
            if (applied) direct.clear();
            type.clearRenderState();
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousBoundTexture);
            GlStateManager._activeTexture(previousTexture);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            GlStateManager._glUseProgram(previousProgram);
            RenderSystem.setShader(() -> previousShader);
            BufferUploader.invalidate();
        }
    }

    private static void validateState(long framebuffers) {
        if (!VALIDATE_STATE) return;
        if (FramebufferBindings.capture() != framebuffers) throw new IllegalStateException("Gun draw changed the caller's framebuffer");
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) throw new IllegalStateException("OpenGL error after gun draw: 0x" + Integer.toHexString(error));
        stateChecks++;
    }

    /**
     * Grows output to at least vertices × vertex size bytes, doubling when that is larger. With
     * NEW_ENTITY's 36 bytes, 600 vertices need 21600 bytes. A later need of 30000 allocates
     * max(30000, 43200) = 43200. Growing discards old contents, which is harmless because each
     * transform pass rewrites them before drawing.
     */
    private void ensureOutput(int vertices) {
        output.bind();
        var outputAccess = (GpuVertexBufferAccess)output;
        // output.bind binds its VAO. The buffer is then bound as ARRAY_BUFFER so glBufferData and
        // setupBufferState target it and record the layout in that VAO.
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, outputAccess.taczt$bufferId());
        VertexFormat format = iris == null ? DefaultVertexFormat.NEW_ENTITY :
            iris.transformFeedbackFormat;
        int needed = Math.multiplyExact(vertices, format.getVertexSize());
        if (needed > capacity) {
            capacity = Math.max(needed, capacity * 2);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, capacity, GL15.GL_DYNAMIC_COPY);
            format.setupBufferState();
            outputAccess.taczt$format(format);
            outputAccess.taczt$mode(VertexFormat.Mode.QUADS);
        }
    }

    /**
     * Copies the first vertices × stride bytes of output, from the last transform pass, into newly
     * allocated native memory that the caller must free. The buffer is freed here only if the copy
     * fails. Without Iris the stride is 36 bytes.
     */
    public ByteBuffer readback(int vertices) {
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        ByteBuffer out = MemoryUtil.memAlloc(vertices * (iris == null ? 36 : iris.transformFeedbackFormat.getVertexSize())).order(ByteOrder.nativeOrder());
        try { GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((GpuVertexBufferAccess)output).taczt$bufferId()); GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, out); return out; }
        catch (Throwable error) { MemoryUtil.memFree(out); throw error; }
        finally { GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous); }
    }

    /**
     * Meshes made by upload are separate objects with their own close.
     */
    @Override public void close() {
        if (timers != null) timers.close();
        if (direct != null) direct.close();
        palette.close();
        output.close();
        GL40.glDeleteTransformFeedbacks(feedback);
        GL20.glDeleteProgram(program);
    }

    /**
     * Owns one model's GL objects: the raw VAO and VBO, plus optional indexed and Iris copies. A
     * handle of 0 means that copy was never created.
     */
    public static final class Mesh implements AutoCloseable {
        public final GunMesh data;
        private final int vao, vbo;
        private int directVao, directVbo, directEbo;
        int irisVao, irisTexture;
        private int irisBuffer, irisEbo;

        Mesh(GunMesh data, int vao, int vbo) { this.data = data; this.vao = vao; this.vbo = vbo; }
        boolean ensureIndexed() { return directVao != 0; }

        /**
         * Builds IndexedGunGeometry from the raw bytes and uploads it with the same 36-byte layout
         * plus an element buffer. The element buffer binding is VAO state, so binding it while
         * directVao is bound attaches it. The caller restores the VAO binding.
         */
        void uploadIndexed() {
            IndexedGunGeometry indexed = new IndexedGunGeometry(data.vertices);
            directVao = GL30.glGenVertexArrays();
            directVbo = GL15.glGenBuffers();
            directEbo = GL15.glGenBuffers();
            var vertices = MemoryUtil.memAlloc(indexed.vertices.length);
            var indices = MemoryUtil.memAllocInt(indexed.indices.length);
            try {
                vertices.put(indexed.vertices).flip();
                indices.put(indexed.indices).flip();
                GL30.glBindVertexArray(directVao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, directVbo);
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, directEbo);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
                GL20.glEnableVertexAttribArray(0); GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0);
                GL20.glEnableVertexAttribArray(1); GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12);
                GL20.glEnableVertexAttribArray(2); GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20);
                GL20.glEnableVertexAttribArray(3); GL30.glVertexAttribIPointer(3, 1, GL11.GL_INT, 36, 32);
            } catch (RuntimeException error) {
                GL30.glDeleteVertexArrays(directVao);
                GL15.glDeleteBuffers(directVbo);
                GL15.glDeleteBuffers(directEbo);
                // Zeroed so that Mesh.close does not delete these handles a second time.
                directEbo = directVbo = directVao = 0;
                throw error;
            } finally {
                MemoryUtil.memFree(vertices);
                MemoryUtil.memFree(indices);
            }
        }

        /**
         * Repacks each 36-byte vertex into two RGBA32F texels. The first holds bytes 0–11 plus the
         * int at 32, converted to a float value. The second holds the floats at 12 and 16, then
         * two zeros. Bytes 20–31 are not copied. Handles left set on failure are deleted by
         * Mesh.close.
         */
        void uploadIrisSource() {
            irisVao = GL30.glGenVertexArrays();
            irisBuffer = GL15.glGenBuffers();
            irisTexture = GL11.glGenTextures();
            irisEbo = GL15.glGenBuffers();
            int previousTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            int previousBuffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            ByteBuffer vertexSource = ByteBuffer.wrap(data.vertices).order(ByteOrder.nativeOrder());
            var vertices = MemoryUtil.memAllocFloat(data.vertexCount * 8);
            var indices = MemoryUtil.memAllocInt(data.vertexCount / 4 * 6);
            try {
                for (int i = 0; i < data.vertexCount; i++) {
                    // Vertex 2, for example, starts at byte 72.
                    int p = i * 36;
                    vertices.put(vertexSource.getFloat(p)).put(vertexSource.getFloat(p + 4)).put(vertexSource.getFloat(p + 8))
                        .put(vertexSource.getInt(p + 32));
                    vertices.put(vertexSource.getFloat(p + 12)).put(vertexSource.getFloat(p + 16)).put(0F).put(0F);
                }
                // Each quad becomes two triangles; the quad starting at 4 gives 4,5,6,6,7,4.
                for (int i = 0; i < data.vertexCount; i += 4)
                    indices.put(i).put(i + 1).put(i + 2).put(i + 2).put(i + 3).put(i);
                vertices.flip(); indices.flip();
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, irisBuffer);
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, vertices, GL15.GL_STATIC_DRAW);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, irisTexture);
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, irisBuffer);
                GL30.glBindVertexArray(irisVao);
                // Bound while irisVao is bound, so the element buffer becomes part of that VAO.
                // upload's finally restores the caller's VAO.
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, irisEbo);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
            } finally {
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousTexture);
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previousBuffer);
                MemoryUtil.memFree(vertices);
                MemoryUtil.memFree(indices);
            }
        }

        /**
         * Deletes only the optional handles that were created, then always the raw vao and vbo.
         */
        @Override public void close() {
            if (irisVao != 0) GL30.glDeleteVertexArrays(irisVao);
            if (irisBuffer != 0) GL15.glDeleteBuffers(irisBuffer);
            if (irisEbo != 0) GL15.glDeleteBuffers(irisEbo);
            if (irisTexture != 0) GL11.glDeleteTextures(irisTexture);
            if (directVao != 0) GL30.glDeleteVertexArrays(directVao);
            if (directVbo != 0) GL15.glDeleteBuffers(directVbo);
            if (directEbo != 0) GL15.glDeleteBuffers(directEbo);
            GL30.glDeleteVertexArrays(vao); GL15.glDeleteBuffers(vbo);
        }
    }
}

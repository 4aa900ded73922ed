/*
 * Skins gun meshes on the GPU and draws them, saving and restoring the caller's OpenGL state
 * around every call. The constructor links a transform-feedback program and sets up a PaletteRing
 * of per-instance bone data. It also builds either a DirectGunShader (no Iris) or an
 * IrisDirectDraw (Iris active with its direct source enabled). upload turns GunMesh bytes into a
 * Mesh holding a 36-byte-stride VAO plus an indexed copy, and an Iris texture-buffer copy when
 * needed. draw writes skinned vertices into one shared output buffer with rasterizer discard on,
 * then draws that buffer. drawDirect instead skins in a single draw and returns false whenever it
 * cannot.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_1921;
import net.minecraft.class_286;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.galderen.taczt.platform.fabric.v21.TacztForge;
import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.fabric.v21.mixin.client.GpuVertexBufferAccess;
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

/** Fabric gun GPU backend. */
public final class GunGpuBackend implements AutoCloseable {
    /**
     * Read once at class load from a system property; when set, every draw checks framebuffer
     * bindings and glGetError afterwards.
     */
    private static final boolean VALIDATE_STATE = Boolean.getBoolean("taczt.render.validateState");
    /**
     * Counts validateState calls that passed all checks, summed across all backends.
     */
    public static long stateChecks;
    public final PaletteRing palette;
    public final IrisGpuBridge iris;
    public final String shaderPack;
    /**
     * Uniform locations looked up once after linking; irisIdsUniform is -1 when no Iris bridge is
     * active, and draw only sets it when one is.
     */
    private final int program, feedback, baseUniform, countUniform, paletteUniform, irisIdsUniform;
    /**
     * Shared destination of every transform-feedback pass and the source of the draw that follows
     * it, so its contents are only valid until the next draw call.
     */
    private final class_291 output = new class_291(class_291.class_8555.field_44794);
    /**
     * Bytes currently allocated in output; it starts at 0, so the first non-empty draw allocates.
     */
    private int capacity;
    private DirectGunShader direct;
    private IrisDirectDraw irisDirect;
    /**
     * Set when the constructor's DirectGunShader fails; drawDirect then returns false instead of
     * trying.
     */
    private boolean directFailed;
    public final GpuStageTimers timers;
    public long directDraws, verticesDrawn, trianglesDrawn;
    public long draws;
    public long transforms;
    public long uploadBytes;
    public long instances;

    /**
     * Must run on the render thread; persistent is forwarded to PaletteRing and decides whether
     * palette uploads are counted in uploadBytes.
     */
    public GunGpuBackend(boolean persistent) throws IOException {
        RenderSystem.assertOnRenderThread();
        iris = IrisGpuBridge.activeBridge(); shaderPack = iris == null ? null : iris.packName();
        // Each later failure releases what was created before it: a link failure closes output,
        // and a palette failure also deletes the feedback object and program.
        try { program = link(iris != null); } catch (IOException | RuntimeException e) { output.close(); throw e; }
        feedback = GL40.glGenTransformFeedbacks();
        baseUniform = GL20.glGetUniformLocation(program, "PaletteBase");
        countUniform = GL20.glGetUniformLocation(program, "BoneCount");
        paletteUniform = GL20.glGetUniformLocation(program, "Palette");
        irisIdsUniform = iris == null ? -1 : GL20.glGetUniformLocation(program, "IrisIds");
        try { palette = new PaletteRing(persistent); }
        catch (RuntimeException e) {
            output.close(); GL40.glDeleteTransformFeedbacks(feedback); GL20.glDeleteProgram(program);
            throw e;
        }
        timers = Boolean.getBoolean("taczt.profile.gpu") ? new GpuStageTimers() : null;
        if (iris == null) {
            // Direct drawing is optional, so a failure here is logged and recorded rather than
            // thrown.
            try { direct = new DirectGunShader(); }
            catch (IOException | RuntimeException e) {
                directFailed = true; TacztForge.logBenchmark("DIRECT_UNAVAILABLE " + e);
            }
        }
        if (iris != null && IrisDirectSource.enabled()) irisDirect = new IrisDirectDraw();
    }

    /**
     * Compiles the vertex shader, plus a geometry shader when Iris is active, and links them into
     * a program with interleaved transform-feedback outputs.
     */
    private static int link(boolean iris) throws IOException {
        String source;
        try (InputStream in = GunGpuBackend.class.getResourceAsStream("/assets/taczaccelerated/shaders/gun_transform_v21.vsh")) {
            if (in == null) throw new IOException("Missing gun transform shader");
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // geometry stays 0 unless Iris needs it, so the finally block deletes it only if it was
        // created.
        int vertex = GL20.glCreateShader(GL20.GL_VERTEX_SHADER), program = GL20.glCreateProgram(), geometry = 0;
        try {
            GL20.glShaderSource(vertex, source); GL20.glCompileShader(vertex);
            if (GL20.glGetShaderi(vertex, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) throw new IOException(GL20.glGetShaderInfoLog(vertex));
            GL20.glAttachShader(program, vertex);
            if (iris) {
                geometry = GL20.glCreateShader(GL32.GL_GEOMETRY_SHADER);
                try (InputStream in = GunGpuBackend.class.getResourceAsStream("/assets/taczaccelerated/shaders/gun_iris.geom")) {
                    if (in == null) throw new IOException("Missing Iris geometry shader");
                    GL20.glShaderSource(geometry, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                GL20.glCompileShader(geometry);
                if (GL20.glGetShaderi(geometry, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) throw new IOException(GL20.glGetShaderInfoLog(geometry));
                GL20.glAttachShader(program, geometry);
            }
            // Varyings must be declared before glLinkProgram to take effect; the Iris list has 11
            // outputs and the plain list has 6, matching the two vertex formats used in
            // ensureOutput.
            GL30.glTransformFeedbackVaryings(program, iris
                    ? new String[] {"IrisPosition", "IrisColor", "IrisUV", "IrisOverlay",
                    "IrisLight", "IrisNormal", "IrisIds01", "IrisId2MidU", "IrisMidUV",
                    "IrisMidVTangent", "IrisTangentPad"}
                    : new String[] {"PackedPosition", "PackedColor", "PackedUV", "PackedOverlay",
                    "PackedLight", "PackedNormal"}, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) throw new IOException(GL20.glGetProgramInfoLog(program));
            return program;
        } catch (Throwable e) { GL20.glDeleteProgram(program); throw e; }
        finally {
            GL20.glDeleteShader(vertex);
            if (geometry != 0) GL20.glDeleteShader(geometry);
        }
    }

    /**
     * Returns a Mesh that the caller owns and must close; the previous VAO and array-buffer
     * bindings are restored whatever happens.
     */
    public Mesh upload(GunMesh data) {
        RenderSystem.assertOnRenderThread();
        int oldVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int vao = GL30.glGenVertexArrays(), vbo = GL15.glGenBuffers();
        Mesh mesh = null;
        // Off-heap copy of the vertex bytes for glBufferData, freed in finally after the data has
        // been handed to GL.
        ByteBuffer memory = MemoryUtil.memAlloc(data.vertices.length);
        try {
            memory.put(data.vertices).flip();
            GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, memory, GL15.GL_STATIC_DRAW);
            // Each vertex is 36 bytes: three floats at 0, two floats at 12, three floats at 20 and
            // one integer attribute at 32, read with the I-pointer so it stays an int.
            GL20.glEnableVertexAttribArray(0); GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0);
            GL20.glEnableVertexAttribArray(1); GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12);
            GL20.glEnableVertexAttribArray(2); GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20);
            GL20.glEnableVertexAttribArray(3); GL30.glVertexAttribIPointer(3, 1, GL30.GL_INT, 36, 32);
            mesh = new Mesh(data, vao, vbo); mesh.uploadIndexed();
            if (irisDirect != null) mesh.uploadIrisSource();
            return mesh;
        } catch (Throwable e) {
            // Once Mesh exists its close deletes vao and vbo along with any indexed buffers, so
            // the raw handles are freed directly only if construction did not get that far.
            if (mesh != null) mesh.close(); else { GL30.glDeleteVertexArrays(vao); GL15.glDeleteBuffers(vbo); }
            throw e;
        } finally {
            MemoryUtil.memFree(memory);
            GL30.glBindVertexArray(oldVAO); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, oldBuffer);
            class_286.method_43436();
        }
    }

    public void draw(Mesh mesh, int offset, int count, class_1921 type, Matrix4f view, Matrix4f projection) {
        draw(mesh, offset, count, type, view, projection, iris == null ? 0 : iris.entity(),
                iris == null ? 0 : iris.blockEntity(), iris == null ? 0 : iris.item());
    }

    /**
     * Runs two passes: a transform-feedback pass that writes count instances of the mesh into
     * output, then a normal draw of output with the render type's shader.
     */
    void draw(Mesh mesh, int offset, int count, class_1921 type, Matrix4f view, Matrix4f projection,
              int entity, int blockEntity, int item) {
        RenderSystem.assertOnRenderThread();
        // Framebuffer bindings are captured only when Iris is active or validation is on, because
        // only then are they restored or checked.
        long transformFb = iris == null && !VALIDATE_STATE ? 0L : FramebufferBindings.capture();
        class_5944 shader = RenderSystem.getShader();
        int oldVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldFeedback = GL11.glGetInteger(GL40.GL_TRANSFORM_FEEDBACK_BINDING);
        int oldTarget = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean discard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        // Unit 11 must be active before querying the buffer-texture binding, since that binding is
        // per texture unit; the palette sampler is later set to the same unit 11.
        GlStateManager._activeTexture(GL13.GL_TEXTURE11);
        int oldTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        try {
            // multiplyExact throws ArithmeticException on int overflow instead of wrapping. For
            // example, 24 vertices times 3 instances gives 72 output vertices.
            int vertices = Math.multiplyExact(mesh.data.vertexCount, count);
            ensureOutput(vertices);
            // Each bone takes 160 bytes per instance. With 3 bones and 2 instances, 960 bytes are
            // uploaded at byte offset.
            palette.upload(offset, mesh.data.paletteBones * 160 * count);
            if (!palette.persistent) uploadBytes += (long) mesh.data.paletteBones * 160 * count;

            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._glUseProgram(program);
            GL20.glUniform1i(paletteUniform, 11);
            // offset is in bytes and the shader gets it in 16-byte units; offset 320 becomes
            // PaletteBase 20.
            GL20.glUniform1i(baseUniform, offset / 16);
            GL20.glUniform1i(countUniform, mesh.data.paletteBones);
            if (iris != null) GL20.glUniform3i(irisIdsUniform, entity, blockEntity, item);

            GL30.glBindVertexArray(mesh.vao);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, feedback);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, ((GpuVertexBufferAccess) output).taczt$bufferId());
            // With rasterizer discard on, the transform pass only fills the feedback buffer and
            // nothing reaches the framebuffer.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);

            int timer = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.TRANSFORM);
            int pass = RenderPassProfiler.ENABLED
                    ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/transform") : -1;
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            // Without Iris each vertex is a point; with Iris the vertices go as lines-adjacency
            // groups of four to the geometry shader.
            try { GL31.glDrawArraysInstanced(iris == null ? GL11.GL_POINTS : GL32.GL_LINES_ADJACENCY, 0, mesh.data.vertexCount, count); }
            finally {
                GL30.glEndTransformFeedback();
                if (timers != null) timers.end(timer);
                RenderPassProfiler.end(pass);
            }
            transforms++;
            instances += count;

            // The feedback state is put back before the second pass so the visible draw runs with
            // the caller's program, texture and discard setting; finally repeats this so an
            // exception also restores it.
            if (!discard) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, oldFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, oldTarget);
            GlStateManager._glUseProgram(oldProgram);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture);
            GlStateManager._activeTexture(oldActive);

            // type.method_23516() is always paired with method_23518() in the inner finally, even
            // if the draw throws.
            type.method_23516();
            try {
                output.method_1353();
                RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(class_293.class_5596.field_27382);
                // Six indices per four vertices: 72 vertices give 108 indices and, as counted in
                // trianglesDrawn, 36 triangles.
                indices.method_43410(vertices / 4 * 6);
                GpuVertexBufferAccess accessor = (GpuVertexBufferAccess) output;
                accessor.taczt$indices(indices); accessor.taczt$count(vertices / 4 * 6);
                int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
                pass = RenderPassProfiler.ENABLED
                        ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel()
                        + "/feedback/" + RenderSystem.getShader().method_35787()) : -1;
                try { output.method_34427(view, projection, RenderSystem.getShader()); }
                finally {
                    if (timers != null) timers.end(query);
                    RenderPassProfiler.end(pass);
                }
                draws++; verticesDrawn += vertices; trianglesDrawn += vertices / 2;
            } finally { type.method_23518(); }
        } finally {
            // Restores the exact discard state seen on entry, including when the transform pass
            // threw before discard was switched back.
            if (discard) GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            else GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, oldFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, oldTarget);
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture);
            GlStateManager._activeTexture(oldActive);
            GlStateManager._glUseProgram(oldProgram);
            GlStateManager._glBindVertexArray(oldVAO);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, oldArray);
            // The shader captured on entry is put back because type.method_23516() may replace it.
            RenderSystem.setShader(() -> shader);
            if (iris != null || VALIDATE_STATE) FramebufferBindings.restore(transformFb);
            class_286.method_43436();
            validateState(transformFb);
        }
    }

    /**
     * Single-instance path without transform feedback; a false result means nothing was counted
     * and this path could not be used for the current state.
     */
    public boolean drawDirect(Mesh mesh, int offset, class_1921 type, Matrix4f view, Matrix4f projection) {
        return drawDirect(mesh, offset, type, view, projection, iris == null ? 0 : iris.entity(),
                iris == null ? 0 : iris.blockEntity(), iris == null ? 0 : iris.item());
    }

    boolean drawDirect(Mesh mesh, int offset, class_1921 type, Matrix4f view, Matrix4f projection,
                       int entity, int blockEntity, int item) {
        // With Iris active only the Iris direct drawer is tried; the vanilla branch below is never
        // reached.
        if (iris != null) {
            if (irisDirect == null) return false;
            long beforeFB = FramebufferBindings.capture();
            class_5944 beforeShader = RenderSystem.getShader(); int beforeProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            try {
                type.method_23516();
                // A false from the Iris drawer is passed straight back; the finally block still
                // restores the shader, program and framebuffer.
                if (!irisDirect.draw(mesh, palette, offset, RenderSystem.getShader(), view, projection,
                        entity, blockEntity, item, timers)) return false;
                directDraws++; draws++; instances++; verticesDrawn += mesh.data.vertexCount;
                trianglesDrawn += mesh.data.vertexCount / 2; if (!palette.persistent) uploadBytes += (long) mesh.data.paletteBones * 160;
                return true;
            } finally {
                try { type.method_23518(); }
                finally {
                    RenderSystem.setShader(() -> beforeShader);
                    GlStateManager._glUseProgram(beforeProgram); FramebufferBindings.restore(beforeFB);
                    validateState(beforeFB);
                }
            }
        }
        if (directFailed || direct == null) return false;

        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); class_5944 shader = RenderSystem.getShader();
        // The buffer-texture binding is read on unit 11 and the caller's active unit is restored
        // right away, so the early returns below leave the unit unchanged.
        GlStateManager._activeTexture(GL13.GL_TEXTURE11); int texture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GlStateManager._activeTexture(active); boolean applied = false;
        try {
            type.method_23516();
            // After type.method_23516(), the current shader must be exactly the one returned by
            // class_757.method_34503() and of class class_5944 itself, not a subclass; otherwise
            // the caller's shader is restored and false is returned.
            if (RenderSystem.getShader() != class_757.method_34503()) return false;
            if (RenderSystem.getShader().getClass() != class_5944.class) return false;
            palette.upload(offset, mesh.data.paletteBones * 160);
            // applied marks that direct uniforms were set, so finally calls direct.clear() only
            // after a successful apply.
            direct.apply(offset, view, projection); applied = true;
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._activeTexture(active);
            // directVao is 0 when indexed upload failed, and then nothing is drawn.
            if (!mesh.ensureIndexed()) return false;
            GL30.glBindVertexArray(mesh.directVao);
            int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
            int pass = RenderPassProfiler.ENABLED
                    ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/direct/vanilla") : -1;
            // Indexed triangles use six indices per quad; a 24-vertex mesh draws 36 indices.
            try { GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.data.vertexCount / 4 * 6, GL11.GL_UNSIGNED_INT, 0); }
            finally {
                if (timers != null) timers.end(query);
                RenderPassProfiler.end(pass);
            }
            directDraws++; draws++; instances++; verticesDrawn += mesh.data.vertexCount;
            trianglesDrawn += mesh.data.vertexCount / 2;
            if (!palette.persistent) uploadBytes += (long) mesh.data.paletteBones * 160;
            return true;
        } finally {
            if (applied) direct.clear(); type.method_23518();
            GlStateManager._activeTexture(GL13.GL_TEXTURE11); GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
            GlStateManager._activeTexture(active); GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array); GlStateManager._glUseProgram(program);
            RenderSystem.setShader(() -> shader); class_286.method_43436();
        }
    }

    /**
     * Does nothing unless validation is enabled; otherwise it throws if the framebuffer binding
     * differs from fb or a GL error is pending, and counts the check when both pass.
     */
    private static void validateState(long fb) {
        if (!VALIDATE_STATE) return;
        if (FramebufferBindings.capture() != fb) throw new IllegalStateException("Gun draw changed the caller's framebuffer");
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) throw new IllegalStateException("OpenGL error after gun draw: 0x" + Integer.toHexString(error));
        stateChecks++;
    }

    /**
     * Makes output large enough for the given vertex count and leaves its buffer bound to
     * GL_ARRAY_BUFFER; draw restores that binding in its finally block.
     */
    private void ensureOutput(int vertices) {
        output.method_1353(); GpuVertexBufferAccess access = (GpuVertexBufferAccess) output;
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, access.taczt$bufferId());
        class_293 format = iris == null ? class_290.field_1580 : iris.transformFeedbackFormat;
        // The byte size comes from the active vertex format's stride, and multiplyExact throws
        // instead of overflowing.
        int bytes = Math.multiplyExact(vertices, format.method_1362());
        if (bytes <= capacity) return;
        // Grows to at least double the old size: from 3600 bytes, a request for 4000 allocates
        // max(4000, 7200) = 7200. Smaller requests reuse the buffer.
        capacity = Math.max(bytes, capacity * 2);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, capacity, GL15.GL_DYNAMIC_DRAW);
        // The format and mode are stored only when the buffer is reallocated, so a draw of zero
        // vertices before any growth leaves them unset.
        format.method_22649(); access.taczt$format(format); access.taczt$mode(class_293.class_5596.field_27382);
    }

    /**
     * Copies the first vertices entries of output into a new native-order buffer that the caller
     * must free with MemoryUtil.memFree; it is freed here only on failure.
     */
    public ByteBuffer readback(int vertices) {
        int old = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        ByteBuffer bytes = MemoryUtil.memAlloc(vertices * (iris == null
                ? 36 : iris.transformFeedbackFormat.method_1362()))
                .order(ByteOrder.nativeOrder());
        try { GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((GpuVertexBufferAccess) output).taczt$bufferId()); GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, bytes); return bytes; }
        catch (Throwable e) { MemoryUtil.memFree(bytes); throw e; }
        finally { GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, old); }
    }

    @Override
    public void close() {
        // Releases owned GL objects; meshes are separate and must be closed by their holders.
        if (timers != null) timers.close(); if (direct != null) direct.close(); palette.close();
        output.close(); GL40.glDeleteTransformFeedbacks(feedback); GL20.glDeleteProgram(program);
    }

    /**
     * Owns the raw VAO/VBO from upload plus optional indexed and Iris copies; a zero handle means
     * that copy was never created.
     */
    public static final class Mesh implements AutoCloseable {
        public final GunMesh data;
        private final int vao, vbo;
        private int directVao, directVbo, directEbo, irisBuffer, irisEbo;
        int irisVao, irisTexture;

        Mesh(GunMesh data, int vao, int vbo) { this.data = data; this.vao = vao; this.vbo = vbo; }
        boolean ensureIndexed() { return directVao != 0; }

        /**
         * Builds a separate VAO from IndexedGunGeometry using the same 36-byte layout; the element
         * buffer is bound while directVao is bound so the VAO records it.
         */
        void uploadIndexed() {
            IndexedGunGeometry indexed = new IndexedGunGeometry(data.vertices);
            directVao = GL30.glGenVertexArrays(); directVbo = GL15.glGenBuffers(); directEbo = GL15.glGenBuffers();
            ByteBuffer vertices = MemoryUtil.memAlloc(indexed.vertices.length);
            IntBuffer indices = MemoryUtil.memAllocInt(indexed.indices.length);
            try {
                vertices.put(indexed.vertices).flip(); indices.put(indexed.indices).flip();
                GL30.glBindVertexArray(directVao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, directVbo);
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, directEbo);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
                GL20.glEnableVertexAttribArray(0); GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0);
                GL20.glEnableVertexAttribArray(1); GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12);
                GL20.glEnableVertexAttribArray(2); GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20);
                GL20.glEnableVertexAttribArray(3); GL30.glVertexAttribIPointer(3, 1, GL30.GL_INT, 36, 32);
            } catch (RuntimeException e) {
                GL30.glDeleteVertexArrays(directVao); GL15.glDeleteBuffers(directVbo); GL15.glDeleteBuffers(directEbo);
                // Handles are zeroed after deletion so ensureIndexed reports false and close does
                // not delete them again.
                directVao = directVbo = directEbo = 0; throw e;
            } finally { MemoryUtil.memFree(vertices); MemoryUtil.memFree(indices); }
        }

        /**
         * Repacks each 36-byte vertex into 8 floats, two RGBA32F texels, and exposes them through
         * a buffer texture with an index buffer stored in irisVao.
         */
        void uploadIrisSource() {
            irisVao = GL30.glGenVertexArrays(); irisBuffer = GL15.glGenBuffers();
            irisTexture = GL11.glGenTextures(); irisEbo = GL15.glGenBuffers();
            int oldTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            int oldBuffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            ByteBuffer source = ByteBuffer.wrap(data.vertices).order(java.nio.ByteOrder.nativeOrder());
            FloatBuffer vertices = MemoryUtil.memAllocFloat(data.vertexCount * 8);
            IntBuffer indices = MemoryUtil.memAllocInt(data.vertexCount / 4 * 6);
            try {
                for (int vertex = 0; vertex < data.vertexCount; vertex++) {
                    int p = vertex * 36;
                    // Texel one holds the three position floats and the integer at byte 32
                    // converted to a float value; texel two holds the floats at 12 and 16 followed
                    // by two zeros.
                    vertices.put(source.getFloat(p)).put(source.getFloat(p + 4)).put(source.getFloat(p + 8)).put(source.getInt(p + 32));
                    vertices.put(source.getFloat(p + 12)).put(source.getFloat(p + 16)).put(0f).put(0f);
                }
                // Each group of four vertices becomes two triangles: for 8 vertices, 0,1,2,2,3,0
                // then 4,5,6,6,7,4.
                for (int i = 0; i < data.vertexCount; i += 4) indices.put(i).put(i + 1).put(i + 2).put(i + 2).put(i + 3).put(i);
                vertices.flip(); indices.flip();
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, irisBuffer);
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, vertices, GL15.GL_STATIC_DRAW);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, irisTexture);
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, irisBuffer);
                GL30.glBindVertexArray(irisVao);
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, irisEbo);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
            } finally {
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture); GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, oldBuffer);
                MemoryUtil.memFree(vertices); MemoryUtil.memFree(indices);
            }
        }

        @Override
        public void close() {
            // Optional objects are deleted only if created; vao and vbo always exist because the
            // constructor requires them.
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

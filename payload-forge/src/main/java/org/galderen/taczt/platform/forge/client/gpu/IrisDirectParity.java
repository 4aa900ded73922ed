/*
 * Checks on the GPU that the rewritten Iris vertex inputs match a reference buffer built on the
 * CPU. A small vertex shader goes through IrisDirectSource.transform, the same rewrite a pack
 * shader gets. It packs its nine inputs into seven vec4 outputs, which transform feedback captures
 * as 28 interleaved floats per vertex. verify draws the mesh as points with rasterization
 * discarded, reads the floats back and compares each one against the reference, then puts back the
 * GL state it saved. The program, the feedback object and the output buffer stay alive until
 * close.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryUtil;

final class IrisDirectParity implements AutoCloseable {
    private final int program;
    /**
     * Created in field initializers, so both objects already exist when the constructor body runs
     * and its failure path can delete them.
     */
    private final int feedback = GL40.glGenTransformFeedbacks();
    private final int output = GL15.glGenBuffers();

    IrisDirectParity() {
        String source = """
            #version 410 core
            in vec3 iris_Position;
            in vec4 iris_Color;
            in vec3 iris_Normal;
            in vec2 iris_UV0;
            in ivec2 iris_UV1;
            in ivec2 iris_UV2;
            in ivec3 iris_Entity;
            in vec4 mc_midTexCoord;
            in vec4 at_tangent;
            out vec4 test0;
            out vec4 test1;
            out vec4 test2;
            out vec4 test3;
            out vec4 test4;
            out vec4 test5;
            out vec4 test6;
            void main() {
                test0 = vec4(iris_Position, 1);
                test1 = iris_Color;
                test2 = vec4(iris_UV0, iris_UV1);
                test3 = vec4(iris_UV2, iris_Normal.xy);
                test4 = vec4(iris_Normal.z, iris_Entity);
                test5 = vec4(mc_midTexCoord.xy, at_tangent.xy);
                test6 = vec4(at_tangent.zw, 0, 0);
                gl_Position = vec4(0, 0, 0, 1);
            }
            """;
        int shader = GL20.glCreateShader(0x8B31);
        int linked = GL20.glCreateProgram();
        try {
            // The source declares every required input with the exact type transform looks for,
            // plus both optional vec4 inputs, so the rewrite applies instead of returning the
            // source unchanged.
            GL20.glShaderSource(shader, IrisDirectSource.transform(source));
            GL20.glCompileShader(shader);
            // A compile or link failure throws with the driver's info log, and the catch below
            // frees the objects before rethrowing.
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
            GL20.glAttachShader(linked, shader);
            // Feedback varyings only take effect at link time, so this call has to stay before
            // glLinkProgram.
            GL30.glTransformFeedbackVaryings(linked, new CharSequence[]{"test0", "test1", "test2", "test3", "test4", "test5", "test6"}, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(linked));
            this.program = linked;
        } catch (RuntimeException exception) {
            // Only runtime exceptions are caught; close can never be called on an object whose
            // constructor failed, so its GL objects are deleted here or they would leak.
            GL20.glDeleteProgram(linked);
            GL40.glDeleteTransformFeedbacks(this.feedback);
            GL15.glDeleteBuffers(this.output);
            throw exception;
        } finally {
            // Runs on both paths; GL only flags an attached shader for deletion, so the linked
            // program is unaffected.
            GL20.glDeleteShader(shader);
        }
    }

    /**
     * Runs the mesh once per copy, each time with the palette base moved to that copy's bones.
     * Each captured float is compared with that copy's slice of reference, which holds 56 bytes
     * per vertex in copy-major order. The first mismatch or non-finite value throws
     * IllegalStateException.
     */
    void verify(GunGpuBackend.Mesh mesh, PaletteRing palette, int paletteBase, int copies, ByteBuffer reference, IrisGpuBridge bridge) {
        // Each binding changed below is read first and restored in the finally block; the buffer
        // textures on units 11 and 12 can only be read by switching the active unit.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldFeedback = GL11.glGetInteger(GL40.GL_TRANSFORM_FEEDBACK_BINDING);
        int oldBuffer = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean rasterizer = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        GL13.glActiveTexture(GL13.GL_TEXTURE11);
        int oldSource = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL13.glActiveTexture(GL13.GL_TEXTURE12);
        int oldPalette = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        // Seven vec4 outputs make 28 floats per vertex, so 3 vertices need 3 * 28 * 4 = 336 bytes.
        // This native memory is freed in finally.
        ByteBuffer actual = MemoryUtil.memAlloc(mesh.data.vertexCount * 28 * Float.BYTES);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, mesh.irisTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._glUseProgram(program);
            // Points the taczt_Source and taczt_Palette samplers at units 11 and 12, where the
            // mesh and palette buffer textures were just bound.
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_Source"), 11);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_Palette"), 12);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_DirectEnabled"), 1);
            // Ids are narrowed to short because the reference stores them in 16-bit fields; an id
            // of 70000 becomes 70000 - 65536 = 4464.
            GL20.glUniform3i(GL20.glGetUniformLocation(program, "taczt_Ids"), (short) bridge.entity(), (short) bridge.blockEntity(), (short) bridge.item());
            GL30.glBindVertexArray(mesh.irisVao);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, feedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, output);
            // The buffer is sized for one copy, and every copy overwrites it from offset 0.
            GL15.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, actual.capacity(), GL15.GL_STREAM_READ);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, output);
            // Discarding rasterization means the points are never drawn; only the captured outputs
            // are used.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            for (int copy = 0; copy < copies; copy++) {
                // Each copy moves the palette base by paletteBones * 10. With paletteBase 320 and
                // 4 bones, copy 0 gets 20 and copy 1 gets 60.
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_PaletteBase"), paletteBase / 16 + copy * mesh.data.paletteBones * 10);
                GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                try {
                    GL11.glDrawArrays(GL11.GL_POINTS, 0, mesh.data.vertexCount);
                } finally {
                    // Ending feedback in finally stops a failed draw from leaving transform
                    // feedback active.
                    GL30.glEndTransformFeedback();
                }
                GL15.glGetBufferSubData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, actual);
                for (int vertex = 0; vertex < mesh.data.vertexCount; vertex++) {
                    // Reference vertices are 56 bytes apart, the stride of the canonical Iris
                    // entity layout. In a 3-vertex mesh, copy 1 vertex 2 starts at (3 + 2) * 56 =
                    // 280.
                    int source = (copy * mesh.data.vertexCount + vertex) * 56;
                    // Rebuilds the seven vec4s in shader order: position plus 1, color bytes
                    // unsigned over 255, UV0 floats, UV1 and UV2 shorts, normal bytes signed over
                    // 127, entity shorts, midTexCoord floats, tangent bytes signed over 127, and
                    // two zeros.
                    float[] expected = {
                        reference.getFloat(source), reference.getFloat(source + 4), reference.getFloat(source + 8), 1f,
                        (reference.get(source + 12) & 0xff) / 255f, (reference.get(source + 13) & 0xff) / 255f, (reference.get(source + 14) & 0xff) / 255f, (reference.get(source + 15) & 0xff) / 255f,
                        reference.getFloat(source + 16), reference.getFloat(source + 20), reference.getShort(source + 24), reference.getShort(source + 26), reference.getShort(source + 28), reference.getShort(source + 30),
                        reference.get(source + 32) / 127f, reference.get(source + 33) / 127f, reference.get(source + 34) / 127f, reference.getShort(source + 36), reference.getShort(source + 38), reference.getShort(source + 40),
                        reference.getFloat(source + 42), reference.getFloat(source + 46), reference.get(source + 50) / 127f, reference.get(source + 51) / 127f, reference.get(source + 52) / 127f, reference.get(source + 53) / 127f, 0f, 0f
                    };
                    for (int field = 0; field < expected.length; field++) {
                        float value = actual.getFloat((vertex * expected.length + field) * Float.BYTES);
                        // Tangent fields (22..25) are byte-quantized and get a looser tolerance
                        float epsilon = field < 3 ? 1.0e-5f : (field >= 22 && field <= 25 ? 0.007952756f : 1.0e-6f);
                        // The isFinite check comes first, so a NaN or infinite value fails even
                        // when the expected value is not finite.
                        if (!Float.isFinite(value) || Math.abs(value - expected[field]) > epsilon)
                            throw new IllegalStateException("Iris direct input differs vertex=" + vertex + " field=" + field + " expected=" + expected[field] + " actual=" + value);
                    }
                }
            }
        } finally {
            MemoryUtil.memFree(actual);
            // Discard is turned off only if it was off on entry, so a caller that had it on keeps
            // it.
            if (!rasterizer) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, oldFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, oldBuffer);
            GL30.glBindVertexArray(oldArray);
            GlStateManager._glUseProgram(oldProgram);
            // Units 11 and 12 get their old buffer textures back first, and the saved active unit
            // is restored last.
            GL13.glActiveTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldSource);
            GL13.glActiveTexture(GL13.GL_TEXTURE12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldPalette);
            GL13.glActiveTexture(oldActive);
        }
    }

    @Override
    public void close() {
        // Frees the three objects created by the constructor; the instance must not be used after
        // this.
        GL20.glDeleteProgram(program);
        GL40.glDeleteTransformFeedbacks(feedback);
        GL15.glDeleteBuffers(output);
    }
}

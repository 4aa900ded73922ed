/*
 * Checks that a patched Iris vertex shader decodes a mesh's packed vertex data into the same
 * attribute values as a CPU-side reference buffer. The constructor runs a small vertex shader
 * through IrisDirectSource.transform and links it to capture seven vec4 outputs with transform
 * feedback. verify draws each instance's vertices as points with rasterization discarded, reads
 * the captured floats back and compares every field with the expected bytes. It throws on the
 * first mismatch. GL state is saved before verify changes it and restored afterwards, and close
 * releases the program, feedback object and output buffer.
 */
package org.galderen.taczt.platform.v21.client.gpu;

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
     * Created during field initialization, before the constructor body, so a failed compile or
     * link must delete these objects itself.
     */
    private final int feedback = GL40.glGenTransformFeedbacks();
    private final int output = GL15.glGenBuffers();
    /**
     * Floats captured per vertex: the seven vec4 varyings test0 to test6.
     */
    private static final int FLOATS = 28;

    IrisDirectParity() {
        // The test shader only declares the standard Iris inputs and copies them into outputs.
        // transform is what rewires those inputs to read from the direct-draw buffers.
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
        int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        int linked = GL20.glCreateProgram();
        try {
            GL20.glShaderSource(shader, IrisDirectSource.transform(source));
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
            }
            GL20.glAttachShader(linked, shader);
            // Feedback varyings must be declared before linking to take effect. Interleaved mode
            // writes test0 to test6 back to back, 112 bytes per vertex.
            GL30.glTransformFeedbackVaryings(linked,
                    new String[]{"test0", "test1", "test2", "test3", "test4", "test5", "test6"},
                    GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(linked));
            }
            program = linked;
        } catch (RuntimeException failure) {
            GL20.glDeleteProgram(linked);
            GL40.glDeleteTransformFeedbacks(feedback);
            GL15.glDeleteBuffers(output);
            throw failure;
        } finally {
            GL20.glDeleteShader(shader);
        }
    }

    void verify(GunGpuBackend.Mesh mesh, PaletteRing palette, int offset, int instances,
                ByteBuffer expected, IrisGpuBridge iris) {
        // Every binding changed below is captured first, including the buffer textures on units 11
        // and 12 and whether rasterizer discard was on.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldFeedback = GL11.glGetInteger(GL40.GL_TRANSFORM_FEEDBACK_BINDING);
        int target = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean discard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 11);
        int sourceTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 12);
        int paletteTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        // Sized for one instance's vertices; each instance overwrites and rereads it.
        ByteBuffer result = MemoryUtil.memAlloc(mesh.data.vertexCount * FLOATS * Float.BYTES);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + 11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, mesh.irisTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + 12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._glUseProgram(program);
            // Uses fixed units 11 and 12 for source and palette, not the units queried for Iris
            // programs.
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_Source"), 11);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_Palette"), 12);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_DirectEnabled"), 1);
            GL20.glUniform3i(GL20.glGetUniformLocation(program, "taczt_Ids"),
                    (short) iris.entity(), (short) iris.blockEntity(), (short) iris.item());
            GL30.glBindVertexArray(mesh.irisVao);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, feedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, output);
            GL15.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, result.capacity(), GL15.GL_STREAM_READ);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, output);
            // With rasterization discarded, the point draws only feed transform feedback and never
            // reach a framebuffer.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            for (int instance = 0; instance < instances; instance++) {
                // Each instance reads its own palette slice. With offset 32 and 4 palette bones,
                // instance 0 uses base 2 and instance 1 uses base 42.
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "taczt_PaletteBase"),
                        offset / 16 + instance * mesh.data.paletteBones * 10);
                GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                try {
                    // Drawing unindexed points captures each vertex exactly once, in buffer order.
                    GL11.glDrawArrays(GL11.GL_POINTS, 0, mesh.data.vertexCount);
                } finally {
                    GL30.glEndTransformFeedback();
                }
                GL15.glGetBufferSubData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0L, result);
                for (int vertex = 0; vertex < mesh.data.vertexCount; vertex++) {
                    // expected holds 56 bytes per vertex for all instances back to back, so
                    // instance 1's first vertex starts at vertexCount * 56.
                    int e = (instance * mesh.data.vertexCount + vertex) * 56;
                    // Values are listed in capture order: position with w of 1, then color bytes
                    // over 255 and UV0 floats. UV1 and UV2 follow as signed shorts, then the
                    // normal as signed bytes over 127. Last come the entity ids as shorts, the mid
                    // texcoord floats at 42 and 46, the tangent as signed bytes over 127 and two
                    // zeros.
                    float[] values = {
                            expected.getFloat(e), expected.getFloat(e + 4),
                            expected.getFloat(e + 8), 1.0F,
                            (expected.get(e + 12) & 255) / 255.0F,
                            (expected.get(e + 13) & 255) / 255.0F,
                            (expected.get(e + 14) & 255) / 255.0F,
                            (expected.get(e + 15) & 255) / 255.0F,
                            expected.getFloat(e + 16), expected.getFloat(e + 20),
                            expected.getShort(e + 24), expected.getShort(e + 26),
                            expected.getShort(e + 28), expected.getShort(e + 30),
                            expected.get(e + 32) / 127.0F,
                            expected.get(e + 33) / 127.0F,
                            expected.get(e + 34) / 127.0F,
                            expected.getShort(e + 36), expected.getShort(e + 38),
                            expected.getShort(e + 40), expected.getFloat(e + 42),
                            expected.getFloat(e + 46),
                            expected.get(e + 50) / 127.0F, expected.get(e + 51) / 127.0F,
                            expected.get(e + 52) / 127.0F, expected.get(e + 53) / 127.0F,
                            0.0F, 0.0F
                    };
                    for (int p = 0; p < FLOATS; p++) {
                        float actual = result.getFloat((vertex * FLOATS + p) * 4);
                        // Position allows 0.00001 and every other field 0.000001, except tangent
                        // fields 22 to 25. Their bound is slightly above one 1/127 step, about
                        // 0.007874.
                        float tolerance = p < 3 ? 0.00001F : p >= 22 && p <= 25
                                ? 0.007952756F : 0.000001F;
                        // A NaN must be rejected explicitly, because comparing a NaN difference
                        // with greater-than is false and would pass.
                        if (!Float.isFinite(actual) || Math.abs(actual - values[p]) > tolerance) {
                            throw new IllegalStateException("Iris direct input differs vertex="
                                    + vertex + " field=" + p + " expected=" + values[p]
                                    + " actual=" + actual);
                        }
                    }
                }
            }
        } finally {
            MemoryUtil.memFree(result);
            // Discard is switched off only if it was off before the call, which leaves a caller's
            // own discard state as it was.
            if (!discard) {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, oldFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, target);
            GL30.glBindVertexArray(vao);
            GlStateManager._glUseProgram(oldProgram);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + 11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, sourceTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + 12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, paletteTexture);
            GL13.glActiveTexture(active);
        }
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(program);
        GL40.glDeleteTransformFeedbacks(feedback);
        GL15.glDeleteBuffers(output);
    }
}

/*
 * Checks that the vertex inputs the direct Iris path produces match reference vertex data. It
 * compiles a small vertex shader, passed through IrisDirectSource.transform, that copies every
 * input into seven vec4 outputs captured by transform feedback. verify binds the mesh source and
 * palette buffer textures to units 11 and 12 and draws each instance as points with rasterizer
 * discard. It then reads back 28 floats per vertex, decodes the 56-byte reference vertices into
 * the same 28 values, and throws on the first value outside tolerance. Every GL binding that
 * verify touches is restored in its finally block, and close frees the GL objects this class
 * creates.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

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
     * These are created by field initialisers before the constructor body runs, which is why the
     * constructor's failure path deletes them.
     */
    private final int feedback = GL40.glGenTransformFeedbacks();
    private final int output = GL15.glGenBuffers();
    /**
     * Seven captured vec4 outputs times four components.
     */
    private static final int FLOATS = 28;

    IrisDirectParity() {
        // Output layout: 0-3 position and 1, 4-7 colour, 8-11 UV0 and UV1, 12-15 UV2 and normal
        // xy, 16-19 normal z and entity, 20-23 midTexCoord xy and tangent xy, 24-27 tangent zw and
        // two zeros. gl_Position is constant because nothing is rasterised.
        final String source = """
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
        final int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        final int linked = GL20.glCreateProgram();
        try {
            GL20.glShaderSource(shader, IrisDirectSource.transform(source));
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
            }
            GL20.glAttachShader(linked, shader);
            // Feedback varyings take effect only at link time, so they must be declared before
            // glLinkProgram. Interleaved mode writes them in the listed order, 28 floats per
            // vertex.
            GL30.glTransformFeedbackVaryings(linked,
                    new String[]{"test0", "test1", "test2", "test3", "test4", "test5", "test6"},
                    GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(linked));
            }
            this.program = linked;
        } catch (RuntimeException failure) {
            GL20.glDeleteProgram(linked);
            GL40.glDeleteTransformFeedbacks(this.feedback);
            GL15.glDeleteBuffers(this.output);
            throw failure;
        } finally {
            GL20.glDeleteShader(shader);
        }
    }

    void verify(final GunGpuBackend.Mesh mesh, final PaletteRing palette, final int paletteOffset,
            final int instances, final ByteBuffer expected, final IrisGpuBridge iris) {
        final int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int oldFeedback = GL11.glGetInteger(GL40.GL_TRANSFORM_FEEDBACK_BINDING);
        final int target = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Recorded so the finally block disables rasterizer discard only if it was off beforehand.
        final boolean discard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        // Units 11 and 12 are fixed here rather than looked up through IrisTextureUnits.
        GL13.glActiveTexture(GL13.GL_TEXTURE11);
        final int sourceTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL13.glActiveTexture(GL13.GL_TEXTURE12);
        final int paletteTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        // Sized for one instance: vertexCount × 28 × 4 bytes, for example 448 bytes for 4
        // vertices. It is reused for every instance and freed in finally.
        final ByteBuffer result = MemoryUtil.memAlloc(mesh.data.vertexCount * FLOATS * Float.BYTES);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, mesh.irisTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            GlStateManager._glUseProgram(this.program);
            GL20.glUniform1i(GL20.glGetUniformLocation(this.program, "taczt_Source"), 11);
            GL20.glUniform1i(GL20.glGetUniformLocation(this.program, "taczt_Palette"), 12);
            GL20.glUniform1i(GL20.glGetUniformLocation(this.program, "taczt_DirectEnabled"), 1);
            GL20.glUniform3i(GL20.glGetUniformLocation(this.program, "taczt_Ids"),
                    (short) iris.entity(), (short) iris.blockEntity(), (short) iris.item());
            GL30.glBindVertexArray(mesh.irisVao);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, this.feedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, this.output);
            GL15.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, result.capacity(), 35041);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, this.output);
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            for (int instance = 0; instance < instances; ++instance) {
                // Advances ten 16-byte units per bone for each instance, matching the 160 bytes
                // per bone used by IrisDirectDraw. For example, offset 320, 3 bones and instance 1
                // give 20 + 30 = 50.
                GL20.glUniform1i(GL20.glGetUniformLocation(this.program, "taczt_PaletteBase"),
                        paletteOffset / 16 + instance * mesh.data.paletteBones * 10);
                GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                try {
                    // glDrawArrays ignores any element buffer, so captured vertex n is input
                    // vertex n, which is the order the reference uses.
                    GL11.glDrawArrays(GL11.GL_POINTS, 0, mesh.data.vertexCount);
                } finally {
                    GL30.glEndTransformFeedback();
                }
                // Reads the whole capture after feedback has ended, overwriting the previous
                // instance's results.
                GL15.glGetBufferSubData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0L, result);
                for (int vertex = 0; vertex < mesh.data.vertexCount; ++vertex) {
                    // Reference vertices are 56 bytes each, decoded into the same 28 values the shader captures.
                    final int e = (instance * mesh.data.vertexCount + vertex) * 56;
                    // Colour bytes are read unsigned and divided by 255. Normal and tangent bytes
                    // are signed and divided by 127. Shorts are taken as integers. Byte 35 is
                    // skipped, and the last two values are the shader's constant zeros.
                    final float[] values = {
                            expected.getFloat(e), expected.getFloat(e + 4), expected.getFloat(e + 8), 1,
                            (expected.get(e + 12) & 255) / 255f, (expected.get(e + 13) & 255) / 255f,
                            (expected.get(e + 14) & 255) / 255f, (expected.get(e + 15) & 255) / 255f,
                            expected.getFloat(e + 16), expected.getFloat(e + 20),
                            expected.getShort(e + 24), expected.getShort(e + 26),
                            expected.getShort(e + 28), expected.getShort(e + 30),
                            expected.get(e + 32) / 127f, expected.get(e + 33) / 127f,
                            expected.get(e + 34) / 127f, expected.getShort(e + 36),
                            expected.getShort(e + 38), expected.getShort(e + 40),
                            expected.getFloat(e + 42), expected.getFloat(e + 46),
                            expected.get(e + 50) / 127f, expected.get(e + 51) / 127f,
                            expected.get(e + 52) / 127f, expected.get(e + 53) / 127f, 0, 0
                    };
                    for (int p = 0; p < FLOATS; ++p) {
                        float actual = result.getFloat((vertex * FLOATS + p) * Float.BYTES);
                        // Position components allow 1.0E-5 and tangent components, indices 22 to
                        // 25, allow 0.007952756. Every other value must match within 1.0E-6.
                        float tolerance = p < 3 ? 1.0E-5f : p >= 22 && p <= 25
                                ? 0.007952756f : 1.0E-6f;
                        // Non-finite output fails even when the expected value is also non-finite.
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
            if (!discard) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, oldFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, target);
            GL30.glBindVertexArray(vao);
            GlStateManager._glUseProgram(oldProgram);
            GL13.glActiveTexture(GL13.GL_TEXTURE11);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, sourceTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, paletteTexture);
            GL13.glActiveTexture(active);
        }
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(this.program);
        GL40.glDeleteTransformFeedbacks(this.feedback);
        GL15.glDeleteBuffers(this.output);
    }
}

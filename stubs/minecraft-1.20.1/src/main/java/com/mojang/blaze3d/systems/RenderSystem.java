// Stand-in for Minecraft 1.20.1's RenderSystem, written from the mod's callers. Holds the render state the
// callers read (shader, textures, colour, fog, matrices, lights), the render-call queue (replayQueue runs
// it) and the render thread (initRenderThread). GL is only called for texture binding and index buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

public final class RenderSystem {
    private RenderSystem() {}

    private static volatile Thread renderThread;
    private static final Queue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static ShaderInstance shader;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static float shaderFogStart = 0.0F;
    private static float shaderFogEnd = 1.0F;
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static FogShape shaderFogShape = FogShape.SPHERE;
    /** The two entity lights (Lighting's DIFFUSE_LIGHT_0 and _1). */
    private static final Vector3f[] SHADER_LIGHT_DIRECTIONS = {new Vector3f(0.2F, 1.0F, -0.7F).normalize(), new Vector3f(-0.2F, 1.0F, 0.7F).normalize()};
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix4f PROJECTION_MATRIX = new Matrix4f();
    private static final Matrix3f INVERSE_VIEW_ROTATION_MATRIX = new Matrix3f();
    private static final AutoStorageIndexBuffer SEQUENTIAL = new AutoStorageIndexBuffer(1, 1, new int[]{0});
    private static final AutoStorageIndexBuffer SEQUENTIAL_QUAD = new AutoStorageIndexBuffer(4, 6, new int[]{0, 1, 2, 2, 3, 0});
    private static final AutoStorageIndexBuffer SEQUENTIAL_LINES = new AutoStorageIndexBuffer(4, 6, new int[]{0, 1, 2, 3, 2, 1});

    /** Makes the calling thread the render thread. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(RenderCall call) { RECORDING_QUEUE.add(call); }

    /** Runs the recorded calls (on the render thread, once per frame). */
    public static void replayQueue() {
        for (RenderCall call; (call = RECORDING_QUEUE.poll()) != null; ) call.execute();
    }

    public static ShaderInstance getShader() { return shader; }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        if (isOnRenderThread()) shader = supplier.get();
        else recordRenderCall(() -> shader = supplier.get());
    }

    public static void setShaderTexture(int unit, int texture) { SHADER_TEXTURES[unit] = texture; }

    public static int getShaderTexture(int unit) { return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0; }

    public static void bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static float getShaderFogStart() { return shaderFogStart; }
    public static float getShaderFogEnd() { return shaderFogEnd; }
    public static float[] getShaderFogColor() { return SHADER_FOG_COLOR; }
    public static FogShape getShaderFogShape() { return shaderFogShape; }

    /** Copies the two light directions into the shader's Light0_Direction / Light1_Direction uniforms. */
    public static void setupShaderLights(ShaderInstance shader) {
        for (int i = 0; i < 2; i++) {
            Uniform uniform = shader.m_173356_("Light" + i + "_Direction");
            if (uniform != null) uniform.m_5941_(new float[]{SHADER_LIGHT_DIRECTIONS[i].x, SHADER_LIGHT_DIRECTIONS[i].y, SHADER_LIGHT_DIRECTIONS[i].z});
        }
    }

    /** The live model-view matrix (a launcher sets it in place). */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW_MATRIX; }

    /** The live projection matrix (a launcher sets it in place). */
    public static Matrix4f getProjectionMatrix() { return PROJECTION_MATRIX; }

    /** The live inverse view rotation matrix (a launcher sets it in place). */
    public static Matrix3f getInverseViewRotationMatrix() { return INVERSE_VIEW_ROTATION_MATRIX; }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return switch (mode) {
            case QUADS -> SEQUENTIAL_QUAD;
            case LINES -> SEQUENTIAL_LINES;
            default -> SEQUENTIAL;
        };
    }

    /** A shared GL element buffer of generated indices (unsigned ints), grown on demand. */
    public static final class AutoStorageIndexBuffer {
        private final int vertexStride;
        private final int indexStride;
        private final int[] pattern;
        private int name;
        private int indexCount;

        AutoStorageIndexBuffer(int vertexStride, int indexStride, int[] pattern) {
            this.vertexStride = vertexStride;
            this.indexStride = indexStride;
            this.pattern = pattern;
        }

        /** GL type of the indices. */
        public int type() { return GL11.GL_UNSIGNED_INT; }

        /** bind: binds the element buffer, holding at least {@code neededIndexCount} indices. */
        public void m_221946_(int neededIndexCount) {
            if (name == 0) name = GL15.glGenBuffers();
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, name);
            if (neededIndexCount <= indexCount) return;
            int count = Math.max(neededIndexCount, indexCount * 2);
            count = (count + indexStride - 1) / indexStride * indexStride;
            IntBuffer indices = MemoryUtil.memAllocInt(count);
            try {
                for (int i = 0; i < count; i++) indices.put(i, i / indexStride * vertexStride + pattern[i % indexStride]);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_DYNAMIC_DRAW);
            } finally {
                MemoryUtil.memFree(indices);
            }
            indexCount = count;
        }
    }
}

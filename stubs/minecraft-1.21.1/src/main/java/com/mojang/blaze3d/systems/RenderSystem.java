// Stand-in for Minecraft 1.21.1's RenderSystem (Mojang names), written from the mod's callers: render-thread
// identity and its queue of recorded calls, the current shader, shader textures/colour/fog, the model-view and
// projection matrices, and the shared sequential index buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL15;

public final class RenderSystem {
    private static final ConcurrentLinkedQueue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static final AutoStorageIndexBuffer SHARED_SEQUENTIAL = new AutoStorageIndexBuffer(1, 1, IntConsumer::accept);
    private static final AutoStorageIndexBuffer SHARED_SEQUENTIAL_QUAD = new AutoStorageIndexBuffer(4, 6, (sink, first) -> {
        sink.accept(first);
        sink.accept(first + 1);
        sink.accept(first + 2);
        sink.accept(first + 2);
        sink.accept(first + 3);
        sink.accept(first);
    });
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final Vector3f[] LIGHT_DIRECTIONS = {new Vector3f(0.2F, 1.0F, -0.7F).normalize(), new Vector3f(-0.2F, 1.0F, 0.7F).normalize()};
    private static volatile Thread renderThread;
    private static ShaderInstance shader;
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static FogShape fogShape = FogShape.SPHERE;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread. */
    public static void initRenderThread() {
        // In this stub a later call replaces the render thread; Minecraft throws an
        // IllegalStateException once the render thread is already set.
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDING_QUEUE.add(call);
    }

    /** Runs every recorded call on the calling (render) thread, oldest first. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = RECORDING_QUEUE.poll()) != null) call.execute();
    }

    /** The live matrix; setting it changes what later getModelViewMatrix calls see. */
    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        // The shader is set at once on any thread here; Minecraft records the call for the render
        // thread when called from another thread.
        shader = supplier.get();
    }

    public static int getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void setShaderTexture(int unit, int texture) {
        // A unit outside 0 to 11 throws here, whereas Minecraft ignores it; Minecraft also defers
        // the write to the render thread when called off it.
        SHADER_TEXTURES[unit] = texture;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    /** Passes the two world light directions to the shader's Light0_Direction / Light1_Direction uniforms. */
    public static void setupShaderLights(ShaderInstance target) {
        target.safeGetUniform("Light0_Direction").set(new float[]{LIGHT_DIRECTIONS[0].x, LIGHT_DIRECTIONS[0].y, LIGHT_DIRECTIONS[0].z});
        target.safeGetUniform("Light1_Direction").set(new float[]{LIGHT_DIRECTIONS[1].x, LIGHT_DIRECTIONS[1].y, LIGHT_DIRECTIONS[1].z});
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return mode == VertexFormat.Mode.QUADS ? SHARED_SEQUENTIAL_QUAD : SHARED_SEQUENTIAL;
    }

    /**
     * A GL element buffer of generated indices (for quads: 0,1,2,2,3,0 per quad), grown on demand to hold the
     * requested count; its index type widens from short to int past 65535 vertices.
     */
    public static final class AutoStorageIndexBuffer {
        private final int vertexStride;
        private final int indexStride;
        private final IndexGenerator generator;
        private int name;
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;
        private int indexCount;

        AutoStorageIndexBuffer(int vertexStride, int indexStride, IndexGenerator generator) {
            this.vertexStride = vertexStride;
            this.indexStride = indexStride;
            this.generator = generator;
        }

        private boolean hasStorage(int neededIndexCount) {
            return neededIndexCount <= indexCount;
        }

        /** Binds the buffer as the element array of the current vertex array, filling it first if too small. */
        public void bind(int neededIndexCount) {
            if (name == 0) name = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, name);
            if (hasStorage(neededIndexCount)) return;
            int count = (neededIndexCount + indexStride - 1) / indexStride * indexStride;
            count = Math.max(count, indexCount * 2);
            int primitives = count / indexStride;
            VertexFormat.IndexType newType = VertexFormat.IndexType.least(primitives * vertexStride);
            ByteBuffer data = ByteBuffer.allocateDirect(count * newType.bytes).order(ByteOrder.nativeOrder());
            IntConsumer sink = newType == VertexFormat.IndexType.INT ? data::putInt : index -> data.putShort((short) index);
            for (int primitive = 0; primitive < primitives; primitive++) generator.accept(sink, primitive * vertexStride);
            data.flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, data, GL15.GL_DYNAMIC_DRAW);
            type = newType;
            indexCount = count;
        }

        public VertexFormat.IndexType type() {
            return type;
        }

        interface IndexGenerator {
            void accept(IntConsumer sink, int firstVertex);
        }
    }
}

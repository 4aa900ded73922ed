/*
 * Self-tests the GPU gun renderer against reference output. verifyDirect draws one cube sixteen
 * times through both gpu.draw and gpu.drawDirect into an offscreen 64x64 target, and requires the
 * read-back RGBA pixels to match within one per channel. verify builds three instances of a
 * two-cube part per sample, renders them on the CPU through BedrockCubeCompiler in VANILLA mode
 * and on the GPU through gpu.draw, then compares the read-back vertex bytes field by field, with
 * extra fields when gpu.iris is set. Both seed Random with fixed values so every run checks the
 * same poses, and both wrap any failure in IllegalStateException.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.pojo.model.FaceUVsItem;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.BedrockCubeCompiler;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class GpuParityProbe {
    // Shared by every parity sample so its native buffer is allocated only once.
    private static final BufferBuilder PARITY_BUILDER = new BufferBuilder(4096);

    private GpuParityProbe() {
    }

    public static void verifyDirect() {
        // The GL and shader state read here is put back in the finally block, whether the check
        // passes or throws.
        int framebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        float[] color = RenderSystem.getShaderColor().clone();
        float[] clearColor = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        TextureTarget target = new TextureTarget(64, 64, true, false);
        // Each RGBA pixel takes 4 bytes, so each readback buffer holds 64 * 64 * 4 = 16384 native
        // bytes, freed in finally.
        ByteBuffer expected = MemoryUtil.memAlloc(64 * 64 * 4);
        ByteBuffer actual = MemoryUtil.memAlloc(64 * 64 * 4);
        try (GunGpuBackend gpu = new GunGpuBackend(false)) {
            BedrockPart root = new BedrockPart("direct-parity");
            root.cubes.add(new BedrockCubeBox(0.0F, 0.0F, -8.0F, -8.0F, -8.0F,
                    16.0F, 16.0F, 16.0F, 0.0F, false, 64.0F, 64.0F));
            try (GunGpuBackend.Mesh mesh = gpu.upload(new GunMesh(List.of(root)))) {
                gpu.palette.begin();
                // One 160-byte record is reserved and rewritten each sample, since only one
                // instance is drawn at a time.
                int offset = gpu.palette.reserve(BonePalette.STRIDE);
                Matrix4f view = new Matrix4f();
                // Identity view with an orthographic projection over [-1, 1] on x and y and depth
                // -10 to 10.
                Matrix4f projection = new Matrix4f().ortho(-1.0F, 1.0F, -1.0F, 1.0F, -10.0F, 10.0F);
                RenderType type = RenderType.m_110452_(new ResourceLocation("minecraft", "textures/block/stone.png"));
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                Random random = new Random(723194L);
                int totalCovered = 0;
                int totalDifference = 0;
                for (int sample = 0; sample < 16; ++sample) {
                    PoseStack pose = new PoseStack();
                    pose.m_252781_(new Quaternionf().rotationXYZ(random.nextFloat(), random.nextFloat(), random.nextFloat()));
                    // The x scale alternates between -0.8 and 0.8, so half the samples are
                    // mirrored; the y scale lies in 0.6 to 0.9 and the z scale in 0.5 to 0.9.
                    pose.m_85841_(sample % 2 == 0 ? -0.8F : 0.8F, 0.6F + random.nextFloat() * 0.3F,
                            0.5F + random.nextFloat() * 0.4F);
                    // Light 0xF000F0 and overlay 0xA0000 stay fixed, while each color channel is
                    // drawn from 0.2 to 1.0.
                    BonePalette.write(gpu.palette.memory(), offset, pose.m_85850_(), 0xF000F0, 0xA0000,
                            0.2F + random.nextFloat() * 0.8F, 0.2F + random.nextFloat() * 0.8F,
                            0.2F + random.nextFloat() * 0.8F, 1.0F);

                    target.m_83947_(true);
                    GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    gpu.draw(mesh, offset, 1, type, view, projection);
                    // The instanced draw with one instance gives the reference image, read before
                    // the target is cleared again.
                    GL11.glReadPixels(0, 0, 64, 64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, expected);

                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    // A false return means the direct path did not draw this setup, which counts
                    // as a failure rather than a skipped sample.
                    if (!gpu.drawDirect(mesh, offset, type, view, projection)) {
                        throw new IllegalStateException("Direct shader was not eligible");
                    }
                    GL11.glReadPixels(0, 0, 64, 64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, actual);
                    int covered = 0;
                    int maxDifference = 0;
                    // One pass finds the largest per-byte difference over all four channels and
                    // counts pixels whose reference alpha, every fourth byte, is nonzero.
                    for (int index = 0; index < expected.capacity(); ++index) {
                        maxDifference = Math.max(maxDifference,
                                Math.abs(Byte.toUnsignedInt(expected.get(index)) - Byte.toUnsignedInt(actual.get(index))));
                        if (index % 4 == 3 && expected.get(index) != 0) {
                            ++covered;
                        }
                    }
                    // Zero coverage also fails, because an empty image would match without testing
                    // anything. A difference of 1 per channel passes and 2 fails.
                    if (covered == 0 || maxDifference > 1 || GL11.glGetError() != GL11.GL_NO_ERROR) {
                        throw new IllegalStateException("Direct pixel parity failed covered=" + covered
                                + " maxDifference=" + maxDifference);
                    }
                    totalCovered += covered;
                    totalDifference = Math.max(totalDifference, maxDifference);
                }
                gpu.palette.end();
                TacztForge.logBenchmark("DIRECT_PARITY passed samples=16 pixels=" + totalCovered
                        + " maxChannelDifference=" + totalDifference);
            }
        } catch (Exception exception) {
            // Any failure, including the exceptions thrown inside the loop, is rethrown wrapped
            // with its cause.
            throw new IllegalStateException("Direct parity failed", exception);
        } finally {
            MemoryUtil.memFree(expected);
            MemoryUtil.memFree(actual);
            target.m_83930_();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GlStateManager._glUseProgram(oldProgram);
        }
    }

    public static void verify() {
        // The backend flag comes from the system property taczt.render.persistent, which defaults
        // to true; Boolean.parseBoolean turns any value other than true, ignoring case, into
        // false.
        try (GunGpuBackend gpu = new GunGpuBackend(Boolean.parseBoolean(System.getProperty(
                "taczt.render.persistent", "true")))) {
            BedrockPart root = new BedrockPart("parity");
            root.cubes.add(new BedrockCubeBox(3.0F, 7.0F, -8.0F, -6.0F, -4.0F,
                    16.0F, 12.0F, 8.0F, 0.2F, true, 64.0F, 64.0F));
            root.cubes.add(new BedrockCubePerFace(-8.0F, -6.0F, -4.0F,
                    16.0F, 12.0F, 8.0F, 0.2F, 64.0F, 64.0F,
                    FaceUVsItem.singleSouthFace()));
            // The Iris direct probe exists only when the backend has Iris and IrisDirectSource is
            // enabled. A null resource is allowed in try-with-resources and is simply not closed.
            try (GunGpuBackend.Mesh mesh = gpu.upload(new GunMesh(List.of(root)));
                 IrisDirectParity directProbe = gpu.iris != null && IrisDirectSource.enabled()
                         ? new IrisDirectParity() : null) {
                Random random = new Random(490823L);
                for (int sample = 0; sample < 48; ++sample) {
                    // Even samples use typical packed values and odd samples use extremes. Light
                    // -1 sets every bit, so both halves are 65535, and overlay 0x8000FFFF gives
                    // low 65535 and high 32768 through the unsigned shift in BonePalette.
                    int light = sample % 2 == 0 ? 0xF000F0 : -1;
                    int overlay = sample % 2 == 0 ? 0xA0000 : 0x8000FFFF;
                    // A ring slot is free only once the GPU is done with its last use; without waiting,
                    // begin may skip the slot and reserve return -1.
                    GL11.glFinish();
                    gpu.palette.begin();
                    // Three records of 160 bytes, 480 in all, one per instance at offset + 160 *
                    // instance.
                    int offset = gpu.palette.reserve(BonePalette.STRIDE * 3);
                    BufferBuilder expected = PARITY_BUILDER;
                    // The reference is built in QUADS mode with the same vertex format that
                    // DirectGunShader loads.
                    expected.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                    for (int instance = 0; instance < 3; ++instance) {
                        PoseStack pose = new PoseStack();
                        // Each instance gets a translation in [-10, 10) on each axis and rotation
                        // angles up to 6 radians. The x scale is -0.7 (mirrored) for the first
                        // instance and 1.3 for the others, and the y and z scales lie in [0.4,
                        // 1.4).
                        pose.m_252880_(random.nextFloat() * 20.0F - 10.0F,
                                random.nextFloat() * 20.0F - 10.0F, random.nextFloat() * 20.0F - 10.0F);
                        pose.m_252781_(new Quaternionf().rotationXYZ(random.nextFloat() * 6.0F,
                                random.nextFloat() * 6.0F, random.nextFloat() * 6.0F));
                        pose.m_85841_(instance == 0 ? -0.7F : 1.3F, 0.4F + random.nextFloat(),
                                0.4F + random.nextFloat());
                        // The GPU record and the CPU reference get the same pose, light, overlay
                        // and color for each instance.
                        BonePalette.write(gpu.palette.memory(), offset + BonePalette.STRIDE * instance,
                                pose.m_85850_(), light, overlay, 0.2F, 0.3F, 0.4F, 0.5F);
                        // The reference is compiled in VANILLA mode. The outer finally then sets
                        // SCALAR and packed mode, not whatever modes were in force before.
                        BedrockCubeCompiler.use(BedrockCubeCompiler.Mode.VANILLA);
                        for (BedrockCube cube : root.cubes) {
                            cube.compile(pose.m_85850_(), expected, light, overlay,
                                    0.2F, 0.3F, 0.4F, 0.5F);
                        }
                    }
                    // Identity view and projection leave only the poses to transform the vertices,
                    // as on the CPU side.
                    gpu.draw(mesh, offset, 3, RenderType.m_110452_(
                            new ResourceLocation("minecraft", "textures/block/stone.png")),
                            new Matrix4f(), new Matrix4f());
                    BufferBuilder.RenderedBuffer rendered = expected.m_231175_();
                    ByteBuffer expectedBytes = rendered.m_231196_();
                    // Three instances read back as vertexCount * 3 vertices, and the returned
                    // native buffer is freed in the finally below.
                    ByteBuffer actualBytes = gpu.readback(mesh.data.vertexCount * 3);
                    try {
                        if (expectedBytes.remaining() != actualBytes.remaining()) {
                            throw new IllegalStateException("GPU vertex count differs");
                        }
                        // The vertex stride is 36 bytes, or 56 when gpu.iris is set, and the loop
                        // steps through both buffers at this stride.
                        int stride = gpu.iris == null ? 36 : 56;
                        for (int vertex = 0; vertex < expectedBytes.remaining(); vertex += stride) {
                            // Bytes 0 to 11 are three position floats, compared within 1e-5.
                            for (int position = 0; position < 12; position += 4) {
                                if (Math.abs(expectedBytes.getFloat(vertex + position)
                                        - actualBytes.getFloat(vertex + position)) > 1.0e-5) {
                                    throw new IllegalStateException("GPU position differs sample=" + sample
                                            + " vertex=" + vertex + " p=" + position
                                            + " expected=" + expectedBytes.getFloat(vertex + position)
                                            + " actual=" + actualBytes.getFloat(vertex + position));
                                }
                            }
                            // Bytes 12 to 34 must match exactly; byte 35 of each vertex is not
                            // compared.
                            for (int position = 12; position < 35; ++position) {
                                if (expectedBytes.get(vertex + position) != actualBytes.get(vertex + position)) {
                                    throw new IllegalStateException("GPU attribute differs sample=" + sample
                                            + " vertex=" + vertex + " p=" + position
                                            + " expected=" + expectedBytes.get(vertex + position)
                                            + " actual=" + actualBytes.get(vertex + position));
                                }
                            }
                            // With Iris, bytes 36 to 41 must match exactly, the floats at 42 and
                            // 46 within 1e-6, and bytes 50 to 53 within 1; bytes 54 and 55 are not
                            // compared.
                            if (gpu.iris != null) {
                                for (int position = 36; position < 42; ++position) {
                                    if (expectedBytes.get(vertex + position)
                                            != actualBytes.get(vertex + position)) {
                                        throw new IllegalStateException("Iris id differs sample="
                                                + sample + " p=" + position);
                                    }
                                }
                                for (int position = 42; position < 50; position += 4) {
                                    if (Math.abs(expectedBytes.getFloat(vertex + position)
                                            - actualBytes.getFloat(vertex + position)) > 1.0e-6) {
                                        throw new IllegalStateException("Iris midpoint differs sample="
                                                + sample + " p=" + position);
                                    }
                                }
                                for (int position = 50; position < 54; ++position) {
                                    if (Math.abs(expectedBytes.get(vertex + position)
                                            - actualBytes.get(vertex + position)) > 1) {
                                        throw new IllegalStateException("Iris tangent differs sample="
                                                + sample + " vertex=" + vertex + " p=" + position
                                                + " expected=" + expectedBytes.get(vertex + position)
                                                + " actual=" + actualBytes.get(vertex + position));
                                    }
                                }
                            }
                        }
                        if (directProbe != null) {
                            // The direct probe checks its own output against the same CPU
                            // reference bytes before they are released.
                            directProbe.verify(mesh, gpu.palette, offset, 3, expectedBytes, gpu.iris);
                        }
                        // Any pending GL error fails the sample even when every byte matched.
                        int error = GL11.glGetError();
                        if (error != 0) {
                            throw new IllegalStateException("GPU GL error " + error);
                        }
                    } finally {
                        // This runs whether or not a comparison threw, so every sample hands back
                        // the built buffer, frees the readback memory and ends the palette it
                        // began.
                        rendered.m_231200_();
                        MemoryUtil.memFree(actualBytes);
                        gpu.palette.end();
                    }
                }
            }
            // This line is reached only after all 48 samples pass, and the Iris line is logged
            // only when the direct probe ran.
            TacztForge.logBenchmark("GPU_PARITY passed samples=48 instances=3 positionsTolerance=0.00001"
                    + " baseAttributes=exact iris=" + (gpu.iris != null)
                    + " tangentByteTolerance=1 persistent=" + gpu.palette.persistent);
            if (gpu.iris != null && IrisDirectSource.enabled()) {
                TacztForge.logBenchmark("IRIS_DIRECT_PARITY passed samples=48 instances=3 sourceAttributes=packEquivalent");
            }
        } catch (Exception exception) {
            throw new IllegalStateException("GPU parity failed", exception);
        } finally {
            // The outer finally runs on success and failure alike. It calls the static
            // VertexBuffer and BufferUploader methods and forces the compiler into SCALAR mode
            // with packing on.
            VertexBuffer.m_85931_();
            BufferUploader.m_231208_();
            BedrockCubeCompiler.use(BedrockCubeCompiler.Mode.SCALAR);
            BedrockCubeCompiler.usePacked(true);
        }
    }
}

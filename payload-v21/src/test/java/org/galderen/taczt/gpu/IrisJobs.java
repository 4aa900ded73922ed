package org.galderen.taczt.gpu;

import static org.galderen.taczt.gpu.GpuJobs.SCENE;
import static org.galderen.taczt.gpu.GpuJobs.assertSameVertex;
import static org.galderen.taczt.gpu.GpuJobs.frames;
import static org.galderen.taczt.gpu.GpuJobs.mc;
import static org.galderen.taczt.gpu.GpuJobs.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.tacz.guns.GunMod;
import com.tacz.guns.client.resource.ClientIndexManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.galderen.taczt.platform.v21.client.TacztClientBenchmark;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer.Mode;
import org.galderen.taczt.platform.v21.client.gpu.GunGpuBackend;
import org.galderen.taczt.platform.v21.client.gpu.IrisDepthSync;
import org.galderen.taczt.platform.v21.client.gpu.IrisGpuBridge;
import org.galderen.taczt.platform.v21.client.gpu.PaletteRing;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * The GPU renderer under the Iris stand-in with its pack on (iris.shaderPack), the pack's vertex source patched for the
 * direct path (taczt.render.irisDirect), the pass profilers woven (taczt.profile.passes) and the scope stencil made
 * early (taczt.render.scopeStencilEarly): the test execution sets them, as a start's options would.
 */
abstract class IrisJobs {
    @BeforeAll
    static void open() throws ReflectiveOperationException {
        GpuJobs.open();
    }

    @AfterEach
    void clearScene() {
        SCENE.clear();
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static GunGpuBackend backend() throws ReflectiveOperationException {
        return (GunGpuBackend) field(GpuGunRenderer.class, null, "backend");
    }

    /** A frame of the rifle on the ground in the mode; the CPU path's bytes for it when the mode is OFF. */
    private static byte[] rifleFrame(Mode mode) {
        ItemStack rifle = GpuJobs.rifle();
        byte[][] cpu = {new byte[0]};
        SCENE.clear();
        SCENE.add(() -> {
            GpuJobs.groundRifle(rifle);
            cpu[0] = GpuJobs.cpuBytes(GpuJobs.rifleType());
        });
        frames(mode, 1);
        return cpu[0];
    }

    @Test
    void gpuTransformWritesIrisEntityVertices() throws ReflectiveOperationException {
        byte[] cpu = rifleFrame(Mode.OFF);
        frames(Mode.GPU, 2);
        rifleFrame(Mode.GPU);
        assertTrue(GpuGunRenderer.diagnostics().contains("irisGpu=true"));
        ByteBuffer gpu = backend().readback(GpuJobs.rifleMesh().vertexCount);
        try {
            ByteBuffer expected = ByteBuffer.wrap(cpu).order(ByteOrder.nativeOrder());
            int out = 0;
            for (int vertex = 0; vertex < cpu.length / 36; vertex++, out += 56) {
                while (vertex % 4 == 0 && out < gpu.capacity() && GpuJobs.collapsed(gpu, out, 56)) {
                    out += 4 * 56;
                }
                int at = vertex * 36, quad = vertex / 4 * 4 * 36;
                assertSameVertex(expected, at, gpu, out, 35, " of " + vertex);
                // iris_Entity (no entity, block entity or item id is set), then the quad's mean UV, then the tangent: a
                // unit vector across the normal with its handedness in w.
                assertEquals(0, gpu.getShort(out + 36) | gpu.getShort(out + 38) | gpu.getShort(out + 40));
                for (int i = 0; i < 2; i++) {
                    float mean = (expected.getFloat(quad + 16 + 4 * i) + expected.getFloat(quad + 52 + 4 * i)
                            + expected.getFloat(quad + 88 + 4 * i) + expected.getFloat(quad + 124 + 4 * i)) * 0.25F;
                    assertEquals(mean, gpu.getFloat(out + 42 + 4 * i), 1e-6F, "mid UV of " + vertex);
                }
                float tx = gpu.get(out + 50) / 127F, ty = gpu.get(out + 51) / 127F, tz = gpu.get(out + 52) / 127F;
                float nx = expected.get(at + 32) / 127F, ny = expected.get(at + 33) / 127F, nz = expected.get(at + 34) / 127F;
                assertEquals(1, tx * tx + ty * ty + tz * tz, 0.05F, "tangent length of " + vertex);
                assertEquals(0, tx * nx + ty * ny + tz * nz, 0.05F, "tangent across the normal of " + vertex);
                assertEquals(127, Math.abs(gpu.get(out + 53)), "handedness of " + vertex);
            }
        } finally {
            MemoryUtil.memFree(gpu);
        }
    }

    @Test
    void patchedPackProgramDrawsTheGunDirectly() throws ReflectiveOperationException {
        // The transform path's frame, its Iris vertices and the palette they came from.
        frames(Mode.GPU, 2);
        rifleFrame(Mode.GPU);
        ByteBuffer pixels = GpuJobs.pixels();
        GunGpuBackend backend = backend();
        Object model = ClientIndexManager.gunDisplay(GunMod.RIFLE).getGunModel();
        GunGpuBackend.Mesh mesh = ((Map<?, GunGpuBackend.Mesh>) field(GpuGunRenderer.class, null, "MESHES")).get(model);
        ByteBuffer expected = backend.readback(mesh.data.vertexCount);
        Class<?> parity = Class.forName("org.galderen.taczt.platform.v21.client.gpu.IrisDirectParity");
        Constructor<?> create = parity.getDeclaredConstructor();
        create.setAccessible(true);
        Method verify = parity.getDeclaredMethod("verify", GunGpuBackend.Mesh.class, PaletteRing.class, int.class, int.class,
                ByteBuffer.class, IrisGpuBridge.class);
        verify.setAccessible(true);
        try (AutoCloseable check = (AutoCloseable) create.newInstance()) {
            // The patched inputs, rebuilt from the mesh and the palette, are the transform path's vertices.
            verify.invoke(check, mesh, backend.palette, (int) field(PaletteRing.class, backend.palette, "start"), 1, expected,
                    backend.iris);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            MemoryUtil.memFree(expected);
        }
        long direct = stat("directDraws");
        rifleFrame(Mode.DIRECT);
        assertEquals(direct + 1, stat("directDraws"));
        GpuJobs.assertSamePicture(pixels, GpuJobs.pixels());
    }

    @Test
    @SuppressWarnings("unchecked")
    void passProfilersTimeTheIrisPasses() throws ReflectiveOperationException {
        TacztClientBenchmark.start();
        try {
            frames(Mode.GPU, 6);
        } finally {
            TacztClientBenchmark.stop();
        }
        Map<String, Object> passes = (Map<String, Object>) RenderPassProfiler.snapshot().get("passes");
        for (String pass : new String[] {"iris/shadows", "iris/DEFERRED", "iris/COMPOSITE_AND_FINAL", "iris/final"}) {
            assertTrue(passes.containsKey(pass), pass + " in " + passes.keySet());
            assertTrue((long) field(passes.get(pass).getClass(), passes.get(pass), "samples") > 0, pass);
        }
    }

    @Test
    void rules() {
        // The scope stencil is made before the pack's pipeline: the main depth buffer has stencil bits.
        frames(Mode.GPU, 1);
        RenderTarget main = mc.getMainRenderTarget();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, main.getDepthTextureId());
        assertEquals(0x88F0, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // A main depth buffer made anew is followed by the pack's targets before they copy from it.
        RenderTargets targets = Iris.getPipeline().getRenderTargets();
        long synchronizations = IrisDepthSync.synchronizations;
        main.createBuffers(main.width, main.height);
        targets.copyPreHandDepth();
        assertEquals(synchronizations + 1, IrisDepthSync.synchronizations);
        assertEquals(main.getDepthTextureId(), targets.getDepthTexture());
        targets.copyPreTranslucentDepth();
        assertEquals(synchronizations + 1, IrisDepthSync.synchronizations);
    }
}

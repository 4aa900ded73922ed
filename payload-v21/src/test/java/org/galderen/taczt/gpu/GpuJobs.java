/*
 * Integration tests for the GPU gun renderer against a real window and GL context. The open method
 * builds one Minecraft client per JVM, and its GameRenderer override runs each Runnable in SCENE
 * and then ends the buffer-source batch. Each test fills SCENE and drives frames in a chosen Mode
 * through frames(). It then compares renderer counters from the stats line, CPU-path vertex bytes
 * or framebuffer pixels between modes. clearScene empties SCENE after each test, while mc stays
 * set, so later tests reuse the same client.
 */
package org.galderen.taczt.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.GunMod;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.item.GunItem;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer.Mode;
import org.galderen.taczt.platform.v21.client.gpu.GunGpuBackend;
import org.galderen.taczt.platform.v21.client.gpu.GunMesh;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The GPU gun renderer's jobs with a window and real GL (Mesa under Xvfb): the woven game draws frames through
 * Minecraft.runTick (the lifecycle hooks open and close each GPU frame) and the scene set for them.
 */
abstract class GpuJobs {
    /** Block light 7, sky light 12. */
    static final int LIGHT = 7 << 4 | 12 << 20;
    /**
     * An overlay other than NO_OVERLAY, passed with each ground rifle, so the overlay bytes
     * compared exactly in assertSameVertex carry a value set by the test.
     */
    static final int HURT = OverlayTexture.pack(0, 3);
    /**
     * Drawing steps run in insertion order on every frame by the GameRenderer override.
     */
    static final List<Runnable> SCENE = new ArrayList<>();
    /**
     * Static, so the client opened by the first test class is shared by all tests and subclasses.
     */
    static Minecraft mc;

    @BeforeAll
    static void open() throws ReflectiveOperationException {
        // A second run of open returns at once, so no second window or client is created.
        if (mc != null) {
            return;
        }
        // Marks this thread as the render thread first; the GPU mixins check isOnRenderThread and
        // do nothing off it.
        RenderSystem.initRenderThread();
        ClassLoader loader = GpuJobs.class.getClassLoader();
        // Resolves each asset from the test class path as assets/<namespace>/<path>; listResources
        // returns an empty map, so nothing is found by listing.
        ResourceManager classPath = new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation id) {
                String name = "assets/" + id.getNamespace() + "/" + id.getPath();
                return Optional.ofNullable(loader.getResource(name)).map(url -> new Resource("classpath", url::openStream));
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                return Map.of();
            }
        };
        // The override draws SCENE and then ends the batch, so each frame's CPU-path vertices are
        // drawn within that same tick.
        mc = new Minecraft(new File("target/gpu"), new Window(320, 240, "GPU jobs"), new GameRenderer() {
            @Override
            public void render(boolean renderLevel) {
                SCENE.forEach(Runnable::run);
                mc.renderBuffers().bufferSource().endBatch();
            }
        }, classPath);
        mc.doWorldLoad(new IntegratedServer("GPU jobs"));
        // Registers the gun item renderer, so rifles drawn through the item renderer, as in item
        // frames, reach GunItemRendererWrapper.
        StandInClient.ITEM_RENDERERS.put(GunItem.INSTANCE, new GunItemRendererWrapper());
        // loadBuiltInPack is private, so it is invoked reflectively; it runs before the asset and
        // index reloads that follow it.
        Method pack = GunMod.class.getDeclaredMethod("loadBuiltInPack");
        pack.setAccessible(true);
        pack.invoke(null);
        InternalAssetLoader.onResourceReload();
        ClientIndexManager.reload();
        // A 70-degree field of view at the window's 320 by 240 aspect, near 0.05 and far 100;
        // GpuBedrockModelMixin hands this matrix to FixedModelCulling.
        RenderSystem.getProjectionMatrix().setPerspective((float) Math.toRadians(70), 320 / 240F, 0.05F, 100);
    }

    @AfterEach
    void clearScene() {
        SCENE.clear();
    }

    static ItemStack rifle() {
        // Built with the singleplayer server's registries, which exist only after doWorldLoad in
        // open.
        return GunItemBuilder.create().setId(GunMod.RIFLE).setAmmoCount(30).build(mc.getSingleplayerServer().registryAccess());
    }

    /** The rifle (no scope, so nothing is deferred) on the ground, turned and unevenly scaled, in front of the camera. */
    static void groundRifle(ItemStack rifle) {
        // A fresh pose per call, so each frame starts from the identity; the scale differs per
        // axis, so normals do not transform as a pure rotation.
        PoseStack pose = new PoseStack();
        pose.translate(-0.5F, -0.5F, -1.1F);
        pose.mulPose(Axis.YP.rotationDegrees(60));
        pose.mulPose(Axis.XP.rotationDegrees(20));
        pose.scale(1, 1.25F, 0.9F);
        // The vertices go to the shared buffer source, where cpuBytes can take them out before the
        // batch ends.
        new GunItemRendererWrapper().renderByItem(rifle, ItemDisplayContext.GROUND, pose, mc.renderBuffers().bufferSource(), LIGHT, HURT);
    }

    static void frames(Mode mode, int count) {
        // The mode is set once before the ticks, so all count frames run under it.
        GpuGunRenderer.use(mode);
        for (int i = 0; i < count; i++) {
            mc.runTick(true);
        }
    }

    /** A counter of the renderer's stats line (e.g. "draws"). */
    static long stat(String name) {
        // Splits the space-separated stats line; with "draws=5 captures=2", stat("draws") returns
        // 5, and the "=" in the prefix keeps "draws" from matching "directDraws=".
        for (String field : GpuGunRenderer.diagnostics().split(" ")) {
            if (field.startsWith(name + "=")) {
                return Long.parseLong(field.substring(name.length() + 1));
            }
        }
        // A counter missing from the line fails the test with its name.
        throw new AssertionError(name);
    }

    /** The vertex bytes the CPU path wrote for the type so far in this frame, taken out of the buffer source. */
    @SuppressWarnings("unchecked")
    static byte[] cpuBytes(RenderType type) {
        try {
            // startedBuilders is not public, so it is read reflectively.
            Field started = MultiBufferSource.BufferSource.class.getDeclaredField("startedBuilders");
            started.setAccessible(true);
            // Removing the builder takes its vertices out of the source, so the endBatch later in
            // the frame no longer finds them.
            BufferBuilder builder = ((Map<RenderType, BufferBuilder>) started.get(mc.renderBuffers().bufferSource())).remove(type);
            // A missing builder, or one that builds no mesh, gives an empty array;
            // try-with-resources closes the mesh after the copy.
            try (MeshData mesh = builder == null ? null : builder.build()) {
                if (mesh == null) {
                    return new byte[0];
                }
                byte[] bytes = new byte[mesh.vertexBuffer().remaining()];
                // The absolute get copies from the buffer's position without moving it.
                mesh.vertexBuffer().get(mesh.vertexBuffer().position(), bytes);
                return bytes;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static RenderType rifleType() {
        return RenderType.entityCutout(ClientIndexManager.gunDisplay(GunMod.RIFLE).getModelTexture());
    }

    /** The main render target's pixels (RGBA) after the last frame. */
    static ByteBuffer pixels() {
        // 320 by 240 pixels at 4 bytes each, the window size used in open.
        ByteBuffer pixels = ByteBuffer.allocateDirect(320 * 240 * 4);
        // Reads from the main render target instead of the default framebuffer, then restores the
        // read binding to 0.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mc.getMainRenderTarget().frameBufferId);
        GL11.glReadPixels(0, 0, 320, 240, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        return pixels;
    }

    /**
     * Records the rifle's CPU vertex bytes in one OFF frame, then runs three GPU frames. It checks
     * that transforms rose, that the CPU path wrote nothing and that each read-back GPU vertex
     * matches the CPU's.
     */
    @Test
    void gpuTransformWritesTheVerticesTheCpuWrites() throws ReflectiveOperationException {
        ItemStack rifle = rifle();
        // The bytes the CPU path wrote, then those it wrote while the GPU drew (none).
        byte[][] cpu = new byte[2][];
        SCENE.add(() -> {
            groundRifle(rifle);
            // OFF frames fill slot 0 and any other mode fills slot 1, so slot 1 ends with the last
            // GPU frame's bytes.
            cpu[GpuGunRenderer.mode() == Mode.OFF ? 0 : 1] = cpuBytes(rifleType());
        });
        frames(Mode.OFF, 1);
        // Baseline taken after the OFF frame, so any rise comes from the GPU frames.
        long transforms = stat("transforms");
        frames(Mode.GPU, 3);
        assertTrue(stat("transforms") > transforms);
        assertEquals(0, cpu[1].length);
        // backend is a private static field, read reflectively to pull the transformed vertices
        // back from the GPU.
        Field field = GpuGunRenderer.class.getDeclaredField("backend");
        field.setAccessible(true);
        // Reads as many vertices as the rifle mesh holds; the buffer is released with
        // MemoryUtil.memFree in the finally block.
        ByteBuffer gpu = ((GunGpuBackend) field.get(null)).readback(rifleMesh().vertexCount);
        try {
            // Wrapped in native byte order, so getFloat reads the positions as the vertex buffer
            // stored them.
            ByteBuffer expected = ByteBuffer.wrap(cpu[0]).order(ByteOrder.nativeOrder());
            // More than 4096 vertices of 36 bytes, so the loop compares a real model rather than
            // an empty draw.
            assertTrue(cpu[0].length > 4096 * 36);
            int out = 0;
            // at walks the CPU bytes and out the GPU bytes; out runs ahead whenever collapsed
            // quads are skipped.
            for (int at = 0; at < cpu[0].length; at += 36, out += 36) {
                // At each quad start (144 bytes, four vertices), a quad of four equal vertices is
                // skipped in the GPU output, repeatedly for a run of them, since the CPU path
                // leaves those empty faces out.
                while (out % 144 == 0 && out < gpu.capacity() && collapsed(gpu, out, 36)) {
                    out += 144;
                }
                assertSameVertex(expected, at, gpu, out, 36, " at " + at);
            }
        } finally {
            MemoryUtil.memFree(gpu);
        }
    }

    /**
     * Takes the picture of one OFF frame, then runs three DIRECT frames, and requires direct draws
     * to have happened and the two pictures to match within assertSamePicture's tolerance.
     */
    @Test
    void directDrawMatchesTheRenderTypesShader() {
        ItemStack rifle = rifle();
        SCENE.add(() -> groundRifle(rifle));
        frames(Mode.OFF, 1);
        ByteBuffer cpu = pixels();
        long direct = stat("directDraws");
        frames(Mode.DIRECT, 3);
        assertTrue(stat("directDraws") > direct);
        assertSamePicture(cpu, pixels());
    }

    /**
     * The rifle's mesh, which the GPU transforms: the gun mod's own compile of the model, with the empty faces of the
     * slide's per-face cubes that the CPU path leaves out.
     */
    static GunMesh rifleMesh() {
        // Built from the root part of the rifle's model; its vertexCount sizes the GPU readback
        // and includes the collapsed faces.
        return new GunMesh(List.of(ClientIndexManager.gunDisplay(GunMod.RIFLE).getGunModel().getPart("root")));
    }

    /** The quad at {@code at} is four equal vertices of {@code size} bytes, drawing nothing. */
    static boolean collapsed(ByteBuffer vertices, int at, int size) {
        // Compares vertices two to four with the first; for at = 0 and size 36, offsets 36, 72 and
        // 108 are checked against 0.
        for (int vertex = at + size; vertex < at + 4 * size; vertex += size) {
            if (!vertices.slice(at, size).equals(vertices.slice(vertex, size))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The GPU's vertex at {@code out} holds the CPU's 36-byte vertex at {@code at}: positions within rounding, colour,
     * UVs, overlay and light alike, normal bytes up to {@code normalEnd} within 1.
     */
    static void assertSameVertex(ByteBuffer expected, int at, ByteBuffer gpu, int out, int normalEnd, String where) {
        // Positions are the first three floats, bytes 0 to 11, each allowed to differ by 1e-5.
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.getFloat(at + 4 * i), gpu.getFloat(out + 4 * i), 1e-5F, "position" + where);
        }
        // Bytes 12 to 31 must match exactly.
        for (int i = 12; i < 32; i++) {
            assertEquals(expected.get(at + i), gpu.get(out + i), "byte " + i + where);
        }
        // With normalEnd 36, bytes 32 to 35 may differ by 1 each.
        for (int i = 32; i < normalEnd; i++) {
            assertEquals(expected.get(at + i), gpu.get(out + i), 1, "normal byte " + i + where);
        }
    }

    /** Two frames show the same gun (over 1000 pixels): all but edge pixels (under 1%) within 1/255 per channel. */
    static void assertSamePicture(ByteBuffer expected, ByteBuffer actual) {
        // gun counts pixels unlike the first one read; off counts pixels where R, G or B differs
        // by more than 1.
        int gun = 0, off = 0;
        for (int i = 0; i < expected.capacity(); i += 4) {
            // The first pixel glReadPixels returns is the bottom-left corner, whose colour serves
            // as the background.
            if (expected.getInt(i) != expected.getInt(0)) {
                gun++;
            }
            // Alpha is not compared, and the break counts a pixel at most once.
            for (int c = 0; c < 3; c++) {
                if (Math.abs((expected.get(i + c) & 255) - (actual.get(i + c) & 255)) > 1) {
                    off++;
                    break;
                }
            }
        }
        // With 5000 gun pixels, for example, off must be under 50, so at most 49 may differ.
        assertTrue(gun > 1000, "gun pixels " + gun);
        // Edge pixels may flip where a triangle edge passes a pixel centre within rounding.
        assertTrue(off < gun / 100, off + " of " + gun + " pixels differ");
    }

    /**
     * Renders four framed rifles each frame in INSTANCED mode. After three frames, one more frame
     * must add exactly four captures, one draw and four instances.
     */
    @Test
    void instancedModeDrawsTheFramedGunsInOneDraw() {
        ItemFrameRenderer<ItemFrame> renderer = new ItemFrameRenderer<>(new EntityRendererProvider.Context());
        List<ItemFrame> frames = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four frames side by side at x from -2 to 1 and z -3, all facing south.
            ItemFrame frame = new ItemFrame(mc.level, new BlockPos(i - 2, 0, -3), Direction.SOUTH);
            frame.setItem(rifle(), false);
            frames.add(frame);
        }
        SCENE.add(() -> frames.forEach(frame -> {
            PoseStack pose = new PoseStack();
            // Each frame draws at its own position, lowered by half a block.
            pose.translate(frame.getX(), frame.getY() - 0.5, frame.getZ());
            renderer.render(frame, 0, 0, pose, mc.renderBuffers().bufferSource(), LIGHT);
        }));
        frames(Mode.INSTANCED, 3);
        // Baselines taken after three frames, so the assertions count only the fourth frame.
        long captures = stat("captures"), draws = stat("draws"), instances = stat("instances");
        frames(Mode.INSTANCED, 1);
        assertEquals(4, stat("captures") - captures);
        assertEquals(1, stat("draws") - draws);
        assertEquals(4, stat("instances") - instances);
    }

    @Test
    void rulesAndFallbacks() throws ReflectiveOperationException {
        // AUTO keeps the GPU only when its timed blocks beat the CPU blocks before them, and the CPU otherwise.
        Class<?> type = Class.forName("org.galderen.taczt.platform.v21.client.gpu.AutoBackendPolicy");
        // AutoBackendPolicy and its constructor and record are not public, so they are reached
        // reflectively; the test passes zeros for all three constructor arguments.
        Constructor<?> create = type.getDeclaredConstructor(int.class, long.class, long.class);
        create.setAccessible(true);
        Method record = type.getDeclaredMethod("record", long.class, boolean.class, long.class);
        record.setAccessible(true);
        // Two runs: GPU blocks of 5 ms against CPU blocks of 10 ms, then 20 ms against 10 ms; each
        // run ends when complete() returns true.
        for (long gpuNanos : new long[] {5_000_000L, 20_000_000L}) {
            Object policy = create.newInstance(0, 0L, 0L);
            // now advances 16 ms per recorded block, and each record reports the time of whichever
            // backend the policy currently selects.
            for (long now = System.nanoTime(); !(boolean) type.getMethod("complete").invoke(policy); now += 16_000_000L) {
                boolean gpu = (boolean) type.getMethod("gpu").invoke(policy);
                record.invoke(policy, gpu ? gpuNanos : 10_000_000L, gpu, now);
            }
            // So the 5 ms run must end on the GPU and the 20 ms run on the CPU.
            assertEquals(gpuNanos < 10_000_000L, type.getMethod("gpu").invoke(policy));
        }

        // A model the mesh cache refuses (a part of its own class) stays on the CPU path, frame after frame.
        BedrockPart custom = new BedrockPart("custom") {
        };
        // One cube has six faces of four vertices, the 24 vertices expected from the CPU path
        // below.
        custom.cubes.add(new BedrockCubeBox(0, 0, -2, -2, -2, 4, 4, 4, 0, 64, 64));
        BedrockModel model = new BedrockModel(List.of(custom));
        RenderType cutout = RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/block/stone.png"));
        int[] cpuVertices = new int[1];
        SCENE.add(() -> {
            PoseStack pose = new PoseStack();
            pose.translate(0, 0, -2);
            model.render(pose, ItemDisplayContext.GROUND, cutout, LIGHT, OverlayTexture.NO_OVERLAY);
            // The vertex count is the byte count over 36, the size of one vertex here.
            cpuVertices[0] = cpuBytes(cutout).length / 36;
        });
        // captures is a public static counter read directly; rejected comes from the stats line.
        long captures = GpuGunRenderer.captures, rejected = stat("rejected");
        frames(Mode.GPU, 3);
        // No capture and a single rejection across three frames: the refusal is counted once, not
        // on every frame.
        assertEquals(captures, GpuGunRenderer.captures);
        assertEquals(rejected + 1, stat("rejected"));
        assertEquals(24, cpuVertices[0]);
    }
}

package org.galderen.taczt.platform.forge.client.gpu;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.init.ModItems;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The GPU renderer's jobs, woven, drawing for real in the stand-in client's window (OpenGL from Mesa under Xvfb). */
class GpuJobsTest {
    static final int LIGHT = 0xF000F0;

    @BeforeAll
    static void window() {
        StandInClient.start();
        InternalAssetLoader.onResourceReload();
        ClientIndexManager.reload();
        StandInClient.ITEM_RENDERERS.put(ModItems.MODERN_KINETIC_GUN, new GunItemRendererWrapper());
    }

    @AfterEach
    void closeRenderer() {
        GpuGunRenderer.close();
    }

    /** A counter of the renderer's diagnostics line, e.g. "draws". */
    static long stat(String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=(\\d+)").matcher(GpuGunRenderer.diagnostics());
        assertTrue(matcher.find(), name);
        return Long.parseLong(matcher.group(1));
    }

    static ItemStack gun(String id) {
        return GunItemBuilder.create().setId(new ResourceLocation(id)).setAmmoCount(30).build();
    }

    static ItemFrame frame(ItemStack item, double x) {
        ItemFrame frame = new ItemFrame(null, new BlockPos(0, 0, 0), Direction.SOUTH);
        frame.m_6034_(x, 0, -3);
        frame.m_31805_(item);
        return frame;
    }

    /** One frame: the item frames through the game's entity renderer, then the held stack in the context, the batches drawn and shown. */
    static void renderFrame(List<ItemFrame> frames, ItemStack held, ItemDisplayContext context) {
        startFrame();
        draw(frames, held, context);
        finishFrame();
    }

    static void startFrame() {
        GpuGunRenderer.frameBoundary();
        GpuGunRenderer.beginFrame();
    }

    static void draw(List<ItemFrame> frames, ItemStack held, ItemDisplayContext context) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        for (ItemFrame frame : frames) {
            PoseStack pose = new PoseStack();
            pose.m_85837_(frame.m_20185_(), frame.m_20186_(), frame.m_20189_());
            StandInClient.ENTITY_RENDERERS.get(ItemFrame.class).render(frame, 0, pose, buffers, LIGHT);
        }
        if (held != null) {
            StandInClient.ITEM_RENDERERS.get(ModItems.MODERN_KINETIC_GUN).m_108829_(held, context, new PoseStack(), buffers, LIGHT, 655360);
        }
        buffers.m_109911_();
        GpuGunRenderer.flush();
    }

    static void finishFrame() {
        GpuGunRenderer.endFrame();
        Minecraft.m_91087_().m_91268_().m_85435_();
    }

    @Test
    void transformFeedbackWritesTheVerticesBufferBuilderWrites() throws ReflectiveOperationException {
        GpuParityProbe.verify();
        // The packed cube writes the probe runs beside it (the wall probe's start-up checks).
        Method packed = Class.forName("org.galderen.taczt.platform.forge.client.PackedBufferProbe").getDeclaredMethod("verify");
        packed.setAccessible(true);
        packed.invoke(null);
    }

    @Test
    void directDrawMatchesTheRenderTypesShaderPixelForPixel() {
        GpuParityProbe.verifyDirect();
    }

    @Test
    void instancedModeDrawsTheItemFramesGunsInOneDraw() {
        GpuGunRenderer.use(GpuGunRenderer.Mode.INSTANCED);
        List<ItemFrame> frames = List.of(frame(gun("tacz:ak47"), -2), frame(gun("tacz:ak47"), 0), frame(gun("tacz:ak47"), 2));
        // The first frame queues the model's mesh, the next one builds it.
        renderFrame(frames, null, null);
        renderFrame(frames, null, null);
        long captures = stat("captures"), draws = stat("draws"), transforms = stat("transforms"), instances = stat("instances");
        renderFrame(frames, null, null);
        assertEquals(3, stat("captures") - captures);
        assertEquals(1, stat("transforms") - transforms);
        assertEquals(1, stat("draws") - draws);
        assertEquals(3, stat("instances") - instances);
    }

    static AutoBackendPolicy calibrated(long cpuFrame, long gpuFrame) {
        AutoBackendPolicy policy = new AutoBackendPolicy(0, 0L);
        for (long now = System.nanoTime(); !policy.complete(); now++) {
            boolean gpu = policy.gpu();
            policy.record(gpu ? gpuFrame : cpuFrame, gpu, now);
        }
        return policy;
    }

    /** The rules the GPU jobs rest on: AUTO's choice and the CPU fallback. */
    @Nested
    class Rules {
        @Test
        void autoKeepsTheGpuOnlyWhenItsFramesAreAtLeastThreePercentFaster() {
            assertTrue(calibrated(10_000_000L, 5_000_000L).gpu());
            assertFalse(calibrated(10_000_000L, 9_800_000L).gpu());
            assertFalse(calibrated(10_000_000L, 12_000_000L).gpu());
        }

        @Test
        void aModelTheMeshCacheRejectsIsDrawnByTheCpuPath() throws ReflectiveOperationException {
            GpuGunRenderer.use(GpuGunRenderer.Mode.GPU);
            // The rifle's functional bones run the gun mod's attachment and hand renderers, which the mesh cannot hold.
            ItemStack rifle = gun("tacz:m4a1"), carbine = gun("tacz:ak47");
            for (int frame = 0; frame < 2; frame++) {
                renderFrame(List.of(), rifle, ItemDisplayContext.FIXED);
                renderFrame(List.of(), carbine, ItemDisplayContext.FIXED);
            }
            assertEquals(1, stat("rejected"));
            startFrame();
            long captures = stat("captures"), fallbacks = stat("fallbacks");
            for (ItemStack stack : List.of(rifle, carbine)) {
                // Centred in view, so that the FIXED context's culling keeps the cubes.
                PoseStack pose = new PoseStack();
                pose.m_85837_(-0.5, -1.5, -0.5);
                StandInClient.ITEM_RENDERERS.get(ModItems.MODERN_KINETIC_GUN).m_108829_(stack, ItemDisplayContext.FIXED, pose,
                        Minecraft.m_91087_().m_91269_().m_110104_(), LIGHT, 655360);
            }
            finishFrame();
            // The rejected rifle falls back to the CPU path; the carbine is captured.
            assertEquals(1, stat("fallbacks") - fallbacks);
            assertEquals(1, stat("captures") - captures);
        }
    }
}

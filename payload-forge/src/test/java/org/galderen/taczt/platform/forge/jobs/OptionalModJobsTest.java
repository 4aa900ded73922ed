/*
 * Checks that lasers, mesh loader meshes and bones drawn through ARCompatImpl and PolyMesh give
 * the same vertex bytes from Scene.woven as from Scene.unwoven, after Scene.merged confirms the
 * named mixin was applied to the target class. turned() and quads() give every draw the same pose
 * and a fresh quad builder. Reflection reads AcceleratedRenderDecision's epoch counter and the
 * per-thread key array of AcceleratedMeshLookupCache, so the tests also see when a decision is
 * invalidated and which parts are memoised.
 */
package org.galderen.taczt.platform.forge.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.example.taczmeshloader.core.PolyMesh;
import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.ar.ARCompatImpl;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.galderen.taczt.platform.forge.client.AcceleratedMeshLookupCache;
import org.galderen.taczt.platform.forge.client.AcceleratedRenderDecision;
import org.junit.jupiter.api.Test;

/** Jobs 12 and 13, with the Accelerated Rendering and mesh loader stand-ins on the class path (own surefire execution). */
class OptionalModJobsTest {
    /**
     * A fresh pose each call, translated, turned about two axes by -20 and 40 and scaled unevenly
     * by 0.8, 1.2 and 1, so an error in how positions or normals are transformed shows in the
     * bytes.
     */
    static PoseStack turned() {
        PoseStack pose = new PoseStack();
        pose.m_252880_(0.25F, -0.5F, -2);
        pose.m_252781_(Axis.f_252529_.m_252977_(-20));
        pose.m_252781_(Axis.f_252436_.m_252977_(40));
        pose.m_85841_(0.8F, 1.2F, 1);
        return pose;
    }

    /**
     * Starts a quad batch in DefaultVertexFormat.f_85812_; 256 is only the first capacity of the
     * buffer.
     */
    static BufferBuilder quads() {
        BufferBuilder builder = new BufferBuilder(256);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        return builder;
    }

    /** Lasers of the gun mod's AR compatibility: one drawn twice, then two differing only in fading out. */
    public static final class Lasers implements Callable<byte[]> {
        @Override
        public byte[] call() {
            Scene.join();
            BufferBuilder builder = quads();
            // Each row gives renderLaser's two float arguments and then a flag, where 1 becomes
            // true and 0 false.
            float[][] lasers = {{12, 0.05F, 1}, {12, 0.05F, 1}, {3, 0.1F, 0}, {3, 0.1F, 1}};
            for (float[] laser : lasers) {
                ARCompatImpl.renderLaser(turned(), builder, laser[0], laser[1], 0xFF2010, laser[2] == 1, 0xF000F0, OverlayTexture.f_118083_);
            }
            return Scene.bytes(builder);
        }
    }

    @Test
    void lasersReuseTheirContextsAndRenderStateChangesInvalidateTheDecision() throws Exception {
        // The bytes are compared only once the mixin is known to be merged, so a match cannot come
        // from an unpatched class.
        assertTrue(Scene.merged(ARCompatImpl.class, "AcceleratedBeamRendererMixin"));
        assertArrayEquals(Scene.unwoven(Lasers.class), Scene.woven(Lasers.class));
        // epoch is private and static, read before and after six CoreFeature calls: each set and
        // each reset, nested or not, must raise it by exactly one.
        Field epoch = AcceleratedRenderDecision.class.getDeclaredField("epoch");
        epoch.setAccessible(true);
        long before = epoch.getLong(null);
        CoreFeature.setRenderingLevel();
        CoreFeature.setRenderingHand();
        CoreFeature.resetRenderingHand();
        CoreFeature.setRenderingGui();
        CoreFeature.resetRenderingGui();
        CoreFeature.resetRenderingLevel();
        assertEquals(before + 6, epoch.getLong(null));
    }

    /** A mesh loader mesh (a quad and a triangle, with an origin) compiled under a turned, scaled pose. */
    public static final class Mesh implements Callable<byte[]> {
        @Override
        public byte[] call() {
            Scene.join();
            // Five positions, two normals and four UVs; the first poly has four corners and the
            // second three, each corner a triple of indexes, followed by 64, 32 and the origin 8,
            // 0, 0.
            PolyMesh mesh = new PolyMesh(JsonParser.parseString("{\"positions\":[[0,0,0],[16,0,0],[16,8,0],[0,8,4],[8,16,2]],"
                + "\"normals\":[[0,0,1],[0.6,0,0.8]],\"uvs\":[[0,0],[32,0],[32,16],[0,16]],"
                + "\"polys\":[[[0,0,0],[1,0,1],[2,0,2],[3,1,3]],[[3,1,0],[2,1,1],[4,1,2]]]}").getAsJsonObject(), 64, 32, new float[] {8, 0, 0});
            BufferBuilder builder = quads();
            mesh.compileConsumer(turned().m_85850_(), builder, 0xF000F0, OverlayTexture.f_118083_, 1, 0.8F, 0.6F, 1);
            return Scene.bytes(builder);
        }
    }

    @Test
    void meshLoaderMeshesEmitWhatTheirOwnCompileGives() throws Exception {
        assertTrue(Scene.merged(PolyMesh.class, "MeshLoaderConsumerMixin"));
        ByteBuffer expected = ByteBuffer.wrap(Scene.unwoven(Mesh.class)).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer actual = ByteBuffer.wrap(Scene.woven(Mesh.class)).order(ByteOrder.LITTLE_ENDIAN);
        // 8 * 36 is eight 36-byte vertices, so the triangle also takes four vertices next to the
        // quad's four.
        assertEquals(8 * 36, actual.capacity());
        assertEquals(expected.capacity(), actual.capacity());
        // Each 36-byte vertex is checked as three position floats in bytes 0 to 11, bytes 12 to 31
        // exactly, and three normal bytes at 32 to 34 within 1.
        for (int vertex = 0; vertex < actual.capacity(); vertex += 36) {
            // Positions may round differently (the mod sums in another order); the rest is exact, normals within a step.
            for (int axis = 0; axis < 3; axis++) {
                assertEquals(expected.getFloat(vertex + axis * 4), actual.getFloat(vertex + axis * 4), 1e-6F);
                assertEquals(expected.get(vertex + 32 + axis), actual.get(vertex + 32 + axis), 1);
            }
            assertArrayEquals(Arrays.copyOfRange(expected.array(), vertex + 12, vertex + 32), Arrays.copyOfRange(actual.array(), vertex + 12, vertex + 32));
        }
    }

    /** A bone of two boxes drawn under a turned pose (twice while the level renders accelerated, the second from its mesh). */
    public static final class AcceleratedBone implements Callable<List<Object>> {
        @Override
        public List<Object> call() throws Exception {
            Scene.join();
            BedrockPart bone = new BedrockPart("accelerated");
            bone.cubes.add(new BedrockCubeBox(0, 0, -1, -2, -3, 2, 4, 6, 0, false, 64, 64));
            bone.cubes.add(new BedrockCubeBox(16, 8, 1, 0, 2, 3, 1, 2, 0.25F, true, 64, 64));
            BufferBuilder builder = quads();
            CoreFeature.setRenderingLevel();
            // The try leaves CoreFeature as it was even if compile throws.
            try {
                for (int i = 0; i < 2; i++) {
                    bone.compile(turned().m_85850_(), builder, 0xF000F0, OverlayTexture.f_118083_, 1, 0.5F, 0.25F, 1);
                }
            } finally {
                CoreFeature.resetRenderingLevel();
            }
            // Drawn again with no accelerated pass under way.
            ARCompatImpl.renderPart(bone, turned().m_85850_(), builder, 0xF000F0, OverlayTexture.f_118083_, 1, 0.5F, 0.25F, 1);
            // The bone is returned too, so the test can find that very object among the cached
            // keys.
            return List.of(Scene.bytes(builder), bone);
        }
    }

    @Test
    void acceleratedMeshLookupsGoThroughTheCacheOnlyWhileAccelerating() throws Exception {
        assertTrue(Scene.merged(ARCompatImpl.class, "AcceleratedBedrockPartCacheMixin"));
        // LOCAL holds a per-thread lookup; its private keys array is opened to see which parts
        // were memoised.
        Field local = AcceleratedMeshLookupCache.class.getDeclaredField("LOCAL");
        local.setAccessible(true);
        Object lookup = ((ThreadLocal<?>) local.get(null)).get();
        Field keys = lookup.getClass().getDeclaredField("keys");
        keys.setAccessible(true);
        AcceleratedMeshLookupCache.clear();
        List<Object> woven = Scene.woven(AcceleratedBone.class);
        byte[] bytes = (byte[]) woven.get(0);
        assertArrayEquals((byte[]) Scene.unwoven(AcceleratedBone.class).get(0), bytes);
        // 3 draws × 2 boxes × 24 vertices × 36 bytes = 5,184 bytes: all six faces of each box are
        // written on every draw.
        assertEquals(3 * 2 * 24 * 36, bytes.length);
        Object[] cached = (Object[]) keys.get(((ThreadLocal<?>) local.get(null)).get());
        // The bone was compiled twice in the accelerated pass, yet its key appears once: the
        // second lookup reuses the first entry.
        assertEquals(1, Arrays.stream(cached).filter(key -> key == woven.get(1)).count());
        // Outside an accelerated pass the mesh map is read directly: nothing new is memoised.
        AcceleratedMeshLookupCache.clear();
        // Zero light and overlay and a fresh builder are used, since only the cache state after
        // the call is checked.
        ARCompatImpl.renderPart((BedrockPart) woven.get(1), turned().m_85850_(), quads(), 0, 0, 1, 1, 1, 1);
        cached = (Object[]) keys.get(((ThreadLocal<?>) local.get(null)).get());
        assertTrue(Arrays.stream(cached).allMatch(key -> key == null));
    }
}

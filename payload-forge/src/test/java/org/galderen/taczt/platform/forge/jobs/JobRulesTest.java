/*
 * Checks, one nested class per job, the rules the forge jobs keep beyond their main path: how
 * hitboxes of riding and target entities are shifted, how the pass-through block list is read
 * after a prepare, when loaded gun data is cached, how key frames are looked up, when packed cube
 * writes are refused, and how attachment pose stacks nest. Private fields and constructors are
 * reached by reflection. The public Callable classes are handed by class to Scene.unwoven and
 * Scene.woven, and the two results must be equal. The ForgeJobsTest helpers supply the mobs, box
 * checks, waits and empty-face stripping.
 */
package org.galderen.taczt.platform.forge.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.api.entity.ITargetEntity;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.pojo.model.FaceUVsItem;
import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.resource.manager.LazyJsonDataManager;
import com.tacz.guns.util.HitboxHelper;
import com.tacz.guns.util.block.BlockRayTrace;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

import org.galderen.taczt.platform.forge.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.forge.client.gpu.GunMesh;
import org.galderen.taczt.platform.forge.raytrace.PassThroughBlockCache;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on, grouped by job. */
class JobRulesTest {
    @Nested
    class HitBoxes {
        /**
         * Has the same numbers as the rider but no vehicle, so its box matches only if
         * implementing ITargetEntity alone brings the same shift.
         */
        static final class Target extends ForgeJobsTest.Mob implements ITargetEntity {
            Target() {
                super(0, 64, 0, 0, 0.2, -0.4);
            }
        }

        @Test
        void ridingAndTargetEntitiesAreShiftedBackFurther() {
            // The last three constructor numbers, 0, 0.2 and -0.4, times the 7.5 of 2.5 + 5 give
            // the shift: 0.2 × 7.5 = 1.5 down and -0.4 × 7.5 = -3, undone as 3 along z.
            ForgeJobsTest.Mob rider = new ForgeJobsTest.Mob(0, 64, 0, 0, 0.2, -0.4);
            rider.m_20329_(new ForgeJobsTest.Mob(0, 63, 0, 0, 0, 0));
            // Swept to y [64, 66], z [-0.7, 0.3]; moved back by 2.5 + 5 times the motion (y -1.5, z +3).
            double[] bounds = {-0.3, 62.5, 2.3, 0.3, 64.5, 3.3};
            // Traced: y [64, 66] less 1.5 gives [62.5, 64.5], z [-0.7, 0.3] plus 3 gives [2.3,
            // 3.3], and x stays [-0.3, 0.3] with no x motion; the array holds the three minimums,
            // then the three maximums.
            ForgeJobsTest.assertBox(HitboxHelper.getFixedBoundingBox(rider, null), bounds);
            // One array serves both entities, so a riding entity and a target must be shifted by
            // exactly the same amount.
            ForgeJobsTest.assertBox(HitboxHelper.getFixedBoundingBox(new Target(), null), bounds);
        }
    }

    @Nested
    class PassThroughBlocks {
        @Test
        @SuppressWarnings({"unchecked", "rawtypes"})
        void aListSetAfterThePrepareIsReadAsItStands() throws Exception {
            // A fresh spec is built and loaded so AmmoConfig.PASS_THROUGH_BLOCKS holds a known
            // one-entry list before the cache is prepared from that same list object.
            ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
            AmmoConfig.init(builder);
            builder.build().load(Map.of("ammo.PassThroughBlocks", List.of("minecraft:glass")));
            // The private snapshot field and the source method of its type are opened by
            // reflection to see which list the cache last prepared from.
            Field snapshot = PassThroughBlockCache.class.getDeclaredField("snapshot");
            Method source = snapshot.getType().getDeclaredMethod("source");
            snapshot.setAccessible(true);
            source.setAccessible(true);
            // The raw List cast lets the config value go to prepare whatever its declared element
            // type; the suppressed warnings cover this cast.
            PassThroughBlockCache.prepare((List) AmmoConfig.PASS_THROUGH_BLOCKS.get());
            // The prepared snapshot may appear later than the call returns, so the test polls
            // until its source is the very list object the config now holds, compared by identity.
            ForgeJobsTest.await(() -> {
                try {
                    return source.invoke(snapshot.get(null)) == AmmoConfig.PASS_THROUGH_BLOCKS.get();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The ray runs along x from 0.5 to 9.5, so it meets the block at x 2 first and the one
            // at x 4 next; a hit f_82479_ of 4.0 means the first block was passed through, 2.0
            // that it stopped the ray.
            ClientLevel level = new ClientLevel();
            level.m_7731_(new BlockPos(2, 0, 0), Blocks.f_50058_.m_49966_(), 2);
            level.m_7731_(new BlockPos(4, 0, 0), Blocks.f_50069_.m_49966_(), 2);
            Vec3 from = new Vec3(0.5, 0.5, 0.25), to = new Vec3(9.5, 0.6, 0.75);
            // Through the prepared glass, into the stone; then, with the list set anew and not prepared, onto the glass.
            assertEquals(4.0, BlockRayTrace.rayTraceBlocks(level, from, to).orElseThrow().f_82479_, 1e-9);
            // set puts in a new empty list that no prepare has seen, so the source check no longer
            // matches and the trace must go by the new list, in which the block at x 2 is not
            // passed through.
            AmmoConfig.PASS_THROUGH_BLOCKS.set(List.of());
            assertEquals(2.0, BlockRayTrace.rayTraceBlocks(level, from, to).orElseThrow().f_82479_, 1e-9);
        }
    }

    @Nested
    class ResourceCache {
        final ResourceLocation id = new ResourceLocation("tacz", "m4a1");

        @Test
        void largeResourcesArePassedThroughOnEveryRead() throws Exception {
            // 9 << 20 is 9,437,184 characters of padding, which makes the file over 9 MiB.
            String json = "{\"pad\":\"" + "x".repeat(9 << 20) + "\"}";
            Pack pack = new Pack().put("tacz:data/guns/m4a1.json", json);
            LazyJsonDataManager guns = new LazyJsonDataManager("data/guns");
            guns.prepare(pack, null);
            // The pause gives any opening that prepare started in the background 200 ms to finish
            // before the counts are read.
            Thread.sleep(200);
            // One open is already counted before the loop, so the first get must bring the count
            // to 2 and the second to 3: each read opens the file again and none of it is kept.
            for (int read = 2; read <= 3; read++) {
                assertEquals(9 << 20, guns.get(id).getAsJsonObject().get("pad").getAsString().length());
                assertEquals(read, pack.opens());
            }
        }

        @Test
        void eachPrepareStartsANewGeneration() throws Exception {
            Pack pack = new Pack().put("tacz:data/guns/m4a1.json", ForgeJobsTest.gunData(800));
            LazyJsonDataManager guns = new LazyJsonDataManager("data/guns");
            guns.prepare(pack, null);
            // Polls until a get opens nothing new, which shows the bytes from this prepare are now
            // held.
            ForgeJobsTest.await(() -> {
                int opens = pack.opens();
                guns.get(id);
                return pack.opens() == opens;
            });
            // put replaces the text in the pack only; the cached bytes from the earlier read are
            // not touched by it.
            pack.put("tacz:data/guns/m4a1.json", ForgeJobsTest.gunData(650));
            // Within the load the cached bytes stand; the next load reads the file again.
            assertEquals(800, guns.get(id).getAsJsonObject().get("rpm").getAsInt());
            // prepare returns an object whose get already sees 650, and the manager's own get
            // agrees on the next line.
            assertEquals(650, guns.prepare(pack, null).get(id).getAsJsonObject().get("rpm").getAsInt());
            assertEquals(650, guns.get(id).getAsJsonObject().get("rpm").getAsInt());
        }
    }

    @Nested
    class KeyFrames {
        /** Key-frame indexes of a channel read backward, at random and on the key frames, on the render thread and off it. */
        public static final class Seeks implements Callable<List<Integer>> {
            @Override
            public List<Integer> call() throws Exception {
                Scene.join();
                // Six key times, each with a single zero value; only the indexes are compared, so
                // the values do not matter.
                float[] times = {0, 0.1F, 0.25F, 0.5F, 1, 2};
                ObjectAnimationChannel channel = new ObjectAnimationChannel(times, new float[times.length][1]);
                List<Float> seeks = new ArrayList<>();
                // Steps of 0.03 from 2.1 down to just above -0.1 move the cursor backward and also
                // ask about times past the last key 2 and before the first key 0; float rounding
                // decides the exact last step.
                for (float time = 2.1F; time > -0.1F; time -= 0.03F) {
                    seeks.add(time);
                }
                // Seed 5 keeps the 200 random times in [-0.2, 2.2) the same on every run, so both
                // runs see the same order of seeks.
                Random random = new Random(5);
                for (int i = 0; i < 200; i++) {
                    seeks.add(random.nextFloat() * 2.4F - 0.2F);
                }
                // The exact key times check the boundaries between indexes.
                for (float time : times) {
                    seeks.add(time);
                }
                List<Integer> indexes = new ArrayList<>();
                seeks.forEach(time -> indexes.add(channel.computeIndex(time)));
                // The same channel and seeks run again on a common-pool thread and are appended,
                // so the list holds the calling thread's indexes, then the other thread's.
                indexes.addAll(CompletableFuture.supplyAsync(() -> seeks.stream().map(channel::computeIndex).toList()).get());
                return indexes;
            }
        }

        @Test
        void cursorMatchesTheBinarySearchOnBackwardAndRandomSeeks() throws Exception {
            // Equal lists mean each seek, in the same order, gave the same index in both runs.
            assertEquals(Scene.unwoven(Seeks.class), Scene.woven(Seeks.class));
        }
    }

    @Nested
    class PackedCubes {
        /** The scene's cubes written into builders that are not a plain NEW_ENTITY quad batch. */
        public static final class OtherBuilders implements Callable<Map<String, byte[]>> {
            @Override
            public Map<String, byte[]> call() {
                Scene.join();
                // Six standard elements in a LinkedHashMap keep their order, giving a 32-byte
                // layout of 12 position, 4 colour, 8 UV0, 4 UV2, 3 normal and 1 padding bytes.
                Map<String, VertexFormatElement> elements = new LinkedHashMap<>();
                for (VertexFormatElement element : List.of(DefaultVertexFormat.ELEMENT_POSITION, DefaultVertexFormat.ELEMENT_COLOR,
                        DefaultVertexFormat.ELEMENT_UV0, DefaultVertexFormat.ELEMENT_UV2, DefaultVertexFormat.ELEMENT_NORMAL, DefaultVertexFormat.ELEMENT_PADDING)) {
                    elements.put("Element" + elements.size(), element);
                }
                Map<String, BufferBuilder> builders = new LinkedHashMap<>();
                // Each builder differs from a plain quad batch in DefaultVertexFormat.f_85812_ in
                // one way only: its own format, triangle mode, or being an anonymous subclass.
                builders.put("other format", new BufferBuilder(64));
                builders.put("triangles", new BufferBuilder(64));
                builders.put("subclass", new BufferBuilder(64) { });
                builders.get("other format").m_166779_(VertexFormat.Mode.QUADS, new VertexFormat(elements));
                builders.get("triangles").m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
                builders.get("subclass").m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                Map<String, byte[]> written = new LinkedHashMap<>();
                builders.forEach((name, builder) -> {
                    // A fresh part is rendered into each builder with light 0xF000F0 and
                    // OverlayTexture.f_118083_, and the builder's bytes are kept under its name.
                    cubes().render(new PoseStack(), null, builder, 0xF000F0, OverlayTexture.f_118083_);
                    written.put(name, Scene.bytes(builder));
                });
                return written;
            }

            /**
             * An 8 by 8 by 1 cube tilted by xRot 0.4, whose FaceUVsItem.singleSouthFace() gives
             * UVs to one face only, so the other faces are empty faces to be dropped.
             */
            static BedrockPart cubes() {
                BedrockPart part = new BedrockPart("cubes");
                part.xRot = 0.4F;
                part.cubes.add(new BedrockCubePerFace(-4, -4, 0, 8, 8, 1, 0, 32, 32, FaceUVsItem.singleSouthFace()));
                return part;
            }
        }

        @Test
        void packedWritesAreRefusedUnlessTheBuilderIsAPlainNewEntityQuadBatch() throws Exception {
            Map<String, byte[]> woven = Scene.woven(OtherBuilders.class);
            Map<String, byte[]> unwoven = Scene.unwoven(OtherBuilders.class);
            // Left to the element-wise writes in the builder's own format; the empty faces are still dropped.
            assertEquals(4 * 32, woven.get("other format").length);
            // Each result must equal the unwoven bytes with empty faces removed, stepping 32 bytes
            // a vertex for the own format and 36 for the rest.
            unwoven.forEach((name, bytes) -> assertArrayEquals(ForgeJobsTest.withoutEmptyFaces(bytes, name.equals("other format") ? 32 : 36),
                woven.get(name), name));
        }

        @Test
        void aGpuMeshCollectorGetsTheGunModsOwnCompile() throws Exception {
            Scene.join();
            List<float[]> vertices = new ArrayList<>();
            // GunMesh.Collector's list-and-int constructor is not public, so it is opened by
            // reflection.
            Constructor<GunMesh.Collector> collector = GunMesh.Collector.class.getDeclaredConstructor(List.class, int.class);
            collector.setAccessible(true);
            VertexConsumer consumer = collector.newInstance(vertices, 3);
            OtherBuilders.cubes().render(new PoseStack(), null, consumer, 0xF000F0, OverlayTexture.f_118083_);
            // 24 is six faces of four vertices: unlike the builders above, the collector is given
            // the empty faces too, and every vertex carries the 3 at index 8.
            assertEquals(24, vertices.size());
            assertTrue(vertices.stream().allMatch(vertex -> vertex[8] == 3));
        }
    }

    @Nested
    class AttachmentPoseStacks {
        /**
         * Stacks are borrowed only at the innermost level, so the pool must hand out a usable
         * stack at depth nine even though no outer scope took one.
         */
        @Test
        void scopesLeftOrNestedWithoutABorrow() throws Exception {
            // On a thread of its own, so the pool starts with its first four stacks unmade.
            FutureTask<PoseStack> scopes = new FutureTask<>(() -> {
                // A deferred attachment or hand draw that returns before taking its stack.
                AttachmentPoseStackPool.enter();
                AttachmentPoseStackPool.leave();
                // Nine nested draws, only the innermost taking a stack.
                for (int depth = 0; depth < 9; depth++) AttachmentPoseStackPool.enter();
                PoseStack innermost = AttachmentPoseStackPool.borrow();
                for (int depth = 0; depth < 9; depth++) AttachmentPoseStackPool.leave();
                return innermost;
            });
            // get waits for the task and rethrows anything thrown inside the scopes as an
            // ExecutionException.
            new Thread(scopes).start();
            assertTrue(scopes.get().m_85851_());
        }
    }
}

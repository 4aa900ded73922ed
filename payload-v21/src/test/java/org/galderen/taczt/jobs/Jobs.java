/*
 * Exercises the woven gun mod's ordinary paths in the joined headless client and checks each job's
 * result. Most checks compare the bytes this woven copy draws with a Fresh copy loaded unwoven or
 * with one switch off, or read payload state by reflection. Helpers that JobRules also uses live
 * here: mob creation, a 10 s poll for background work, the pass-through snapshot reader, the
 * reference key-frame search and the collapsed-quad filter. Subclasses provide configEvent for
 * their loader, and the client is joined before any test runs.
 */
package org.galderen.taczt.jobs;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.GunMod;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.client.gui.overlay.GunHudOverlay;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.AttachmentRender;
import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.event.LoadingConfigEvent;
import com.tacz.guns.resource.manager.LazyJsonDataManager;
import com.tacz.guns.util.HitboxHelper;
import com.tacz.guns.util.block.BlockRayTrace;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.galderen.taczt.platform.v21.client.BedrockPoseStackPool;
import org.galderen.taczt.platform.v21.client.BedrockRotationPool;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test per CPU-side job of the payload: the gun mod, woven with the payload's mixins, does its ordinary work and
 * the job's result is checked. Each loader's test class runs them with that loader on the class path.
 */
abstract class Jobs {
    /**
     * The drain key of the ammo model's batch, shared by the bullet tests and the reload test.
     */
    static final String AMMO_MODEL = "RenderType[entity_translucent_cull:texture=tacz:textures/entity/demo_ammo.png]";

    /** The loader's event (or config object) that the gun mod's config handler gets for a mod's common config. */
    abstract Object configEvent(String modId, boolean reload) throws Exception;

    @BeforeAll
    static void join() {
        Game.join();
    }

    /**
     * A bare anonymous entity of size 0.5 by 2, placed in the joined client's level at the given
     * position.
     */
    static Entity mob(double x, double y, double z) {
        Entity mob = new Entity(new EntityType<>(0.5F, 2.0F), Game.join().level) {
        };
        mob.setPos(x, y, z);
        return mob;
    }

    /** Waits (up to 10 s) for work the payload hands to QuantifiedCompute. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 10_000_000_000 ns is the 10 s deadline. done is checked before each 5 ms sleep, so work
        // that has already finished returns at once, and each poll past the deadline fails with
        // "timed out".
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }

    @Test
    void bulletHitboxes() {
        Minecraft mc = Game.join();
        // Placed at (10, 64, 10), ticked, then moved to (10.5, 64, 9.75), which is a motion of
        // (0.5, 0, -0.25). Five times that is (2.5, 0, -1.25), the shift the expected box applies
        // after the sweep.
        Entity mob = mob(10, 64, 10);
        mob.tick();
        mob.setPos(10.5, 64, 9.75);
        AABB box = mob.getBoundingBox();
        // Swept by the last tick's motion (0.5, 0, -0.25), then moved back by five times it.
        assertEquals(new AABB(box.minX - 2.5, box.minY, box.minZ - 0.25 + 1.25, box.maxX + 0.5 - 2.5, box.maxY, box.maxZ + 1.25),
                HitboxHelper.getFixedBoundingBox(mob, mc.player));
        mc.player.tick();
        mc.player.setPos(3, 64, 0);
        // With the player as target and the mob as shooter, the helper returns the player's own
        // box object rather than a shifted copy.
        assertSame(mc.player.getBoundingBox(), HitboxHelper.getFixedBoundingBox(mc.player, mob));
    }

    @Test
    void gunPackReadsServedFromTheCache() throws Exception {
        String json = "{\"name\":\"demo\",\"rounds\":[" + "30,".repeat(400) + "30]}";
        Packs pack = Packs.of(Map.of("tacz:guns/demo.json", json.getBytes(StandardCharsets.UTF_8)));
        LazyJsonDataManager manager = new LazyJsonDataManager("guns");
        // prepare maps the file guns/demo.json to the id tacz:demo, dropping the folder and the
        // extension. The 401-number array makes the file large enough to matter for caching.
        assertEquals(Map.of(ResourceLocation.parse("tacz:demo"), JsonParser.parseString(json)), manager.prepare(pack, ProfilerFiller.EMPTY));
        pack.awaitCached(manager, "tacz:guns/demo.json");
        int opens = pack.opens("tacz:guns/demo.json");
        assertEquals(JsonParser.parseString(json), manager.readResourceElement(pack, ResourceLocation.parse("tacz:guns/demo.json")));
        // Served from the cache, so the pack's open count is unchanged by the read.
        assertEquals(opens, pack.opens("tacz:guns/demo.json"));
    }

    @Test
    void passThroughBlocksPreparedOnConfigLoadAndReload() throws Exception {
        // Two full ids, one string that is no id at all, and one without a namespace. A new
        // ArrayList gives a list identity that snapshot() compares by ==.
        List<String> configured = new ArrayList<>(List.of("minecraft:glass_pane", "tacz:target", "Not An Id", "glass"));
        AmmoConfig.PASS_THROUGH_BLOCKS_2.set(configured);
        LoadingConfigEvent.onLoadingConfig(configEvent(GunMod.MOD_ID, false));
        await(() -> snapshot(configured) != null);
        // Only ids that print back as written are kept.
        assertEquals(Set.of(ResourceLocation.parse("minecraft:glass_pane"), ResourceLocation.parse("tacz:target")), snapshot(configured));
        List<String> reloaded = List.of("minecraft:short_grass");
        AmmoConfig.PASS_THROUGH_BLOCKS_2.set(reloaded);
        // The reload event names the gun mod, so the cache is rebuilt from the new list, and the
        // wait is keyed to that list's identity.
        LoadingConfigEvent.onReloadingConfig(configEvent(GunMod.MOD_ID, true));
        await(() -> snapshot(reloaded) != null);
        assertEquals(Set.of(ResourceLocation.parse("minecraft:short_grass")), snapshot(reloaded));
    }

    /** The block ids PassThroughBlockCache holds for this configured list (the block ray trace reads them), else null. */
    static Set<?> snapshot(List<String> configured) {
        try {
            Field field = Class.forName("org.galderen.taczt.platform.v21.raytrace.PassThroughBlockCache").getDeclaredField("snapshot");
            field.setAccessible(true);
            Object snapshot = field.get(null);
            Method source = snapshot.getClass().getDeclaredMethod("source");
            Method ids = snapshot.getClass().getDeclaredMethod("ids");
            source.setAccessible(true);
            ids.setAccessible(true);
            // The snapshot counts only if it was built from this very list instance. A snapshot
            // left by an earlier test reads as null, so await keeps polling until this load's
            // snapshot is in place.
            return source.invoke(snapshot) == configured ? (Set<?>) ids.invoke(snapshot) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void bulletsAndTracers() throws Exception {
        Map<String, byte[]> woven = Scenes.bullets();
        Map<String, byte[]> plain = Fresh.run(false, "bullets");
        String swirl = "RenderType[energy_swirl:texture=tacz:textures/entity/tracer.png, offset=0.05,0.05]";
        // Unpatched, each tracer makes its own render type; woven, both share one, with the same vertices.
        assertEquals(Set.of(AMMO_MODEL, swirl, swirl + "#2"), plain.keySet());
        assertEquals(Set.of(AMMO_MODEL, swirl), woven.keySet());
        assertArrayEquals(plain.get(AMMO_MODEL), woven.get(AMMO_MODEL));
        // The woven batch holds the first tracer's vertices followed by the second's, in the order
        // the unpatched drain lists them.
        assertArrayEquals(Game.concat(plain.get(swirl), plain.get(swirl + "#2")), woven.get(swirl));
    }

    @Test
    void attachmentsAndHands() throws Exception {
        // Each functional renderer carries exactly the one mixin expected for it.
        assertAll(() -> assertEquals(Set.of("AttachmentRenderMixin"), Game.merged(AttachmentRender.class)),
                () -> assertEquals(Set.of("HandRenderMixin"), Game.merged(LeftHandRender.class)),
                () -> assertEquals(Set.of("HandRenderMixin"), Game.merged(RightHandRender.class)));
        List<Map<String, byte[]>> woven = Scenes.heldRifle();
        // Two frames from an unwoven Fresh copy, compared frame by frame with the woven ones.
        List<Map<String, byte[]>> plain = Fresh.run(false, "heldRifle");
        // Both frames (the second reusing pooled stacks and matrices): gun and hands, and the scope; the slide's
        // per-face cubes without their empty faces.
        for (int frame = 0; frame < 2; frame++) {
            assertEquals(plain.get(frame).keySet(), woven.get(frame).keySet());
            assertTrue(woven.get(frame).containsKey("RenderType[entity_cutout:texture=tacz:textures/attachment/demo_scope.png]"));
            for (String type : plain.get(frame).keySet()) {
                // The woven side has dropped the collapsed quads of the per-face cubes, so only
                // the unwoven bytes are filtered.
                assertArrayEquals(withoutCollapsedQuads(plain.get(frame).get(type)), woven.get(frame).get(type), type);
            }
        }
    }

    @Test
    void cachedBoneTransforms() throws Exception {
        assertTrue(Game.merged(BedrockPart.class).contains("CachedBoneTransformMixin"));
        // With cachedBones off, the Fresh copy computes each bone's transform the gun mod's way,
        // and the cached poses must equal it exactly.
        assertArrayEquals(Fresh.<float[]>run(true, "bonePoses", "taczt.render.cachedBones=false"), Scenes.bonePoses());
    }

    @Test
    void keyFrameLookup() {
        assertEquals(Set.of("AnimationChannelCursorMixin"), Game.merged(ObjectAnimationChannel.class));
        float[] times = {0, 0.25F, 0.5F, 1, 2};
        // One float per key, holding the key's own index as its value.
        ObjectAnimationChannel channel = new ObjectAnimationChannel(times, new float[][] {{0}, {1}, {2}, {3}, {4}});
        // An animation playing forward, frame by frame, on the render thread.
        for (float time = -0.1F; time < 2.5F; time += 1 / 60F) {
            assertEquals(binarySearchIndex(times, time), channel.computeIndex(time), "at " + time);
        }
    }

    /** The key frame index of the gun mod's binary search: the last key at or before time, at least 0. */
    static int binarySearchIndex(float[] times, float time) {
        // binarySearch returns -(insertion point) - 1 when the time is not a key. For time 0.7 in
        // {0, 0.25, 0.5, 1, 2} it returns -4, and -(-4) - 2 = 2 gives key 0.5. Time -0.1 gives -1,
        // which is raised to 0.
        int found = Arrays.binarySearch(times, time);
        return found >= 0 ? found : Math.max(0, -found - 2);
    }

    @Test
    void cubeCompile() throws Exception {
        List<?> scalar = Scenes.cubes();
        List<?> vanilla = Fresh.run(true, "cubes", "taczt.render.cubeMode=VANILLA");
        byte[] perFace = (byte[]) vanilla.get(1);
        // 24 * 36 is six faces of four 36-byte vertices. The scalar compile matches the vanilla
        // bytes once the empty faces' collapsed quads are removed.
        assertAll(() -> assertArrayEquals((byte[]) vanilla.get(0), (byte[]) scalar.get(0)),
                () -> assertEquals(24 * 36, perFace.length),
                () -> assertArrayEquals(withoutCollapsedQuads(perFace), (byte[]) scalar.get(1)),
                // The GPU renderer's collector gets the gun mod's own compile, empty face included.
                () -> assertEquals(24, scalar.get(5)),
                () -> assertEquals(24, vanilla.get(5)));
    }

    /** Quads' vertices (36 bytes each) without the collapsed quads, four equal vertices that draw nothing. */
    static byte[] withoutCollapsedQuads(byte[] quads) {
        byte[] kept = new byte[0];
        // 144 bytes make one quad of four vertices. The loop runs in whole quads from the start of
        // the array.
        for (int quad = 0; quad < quads.length; quad += 144) {
            boolean collapsed = true;
            // A quad counts as collapsed only if each of its last three vertices equals the first,
            // byte for byte.
            for (int vertex = quad + 36; vertex < quad + 144; vertex += 36) {
                collapsed &= Arrays.equals(quads, quad, quad + 36, quads, vertex, vertex + 36);
            }
            kept = collapsed ? kept : Game.concat(kept, Arrays.copyOfRange(quads, quad, quad + 144));
        }
        return kept;
    }

    @Test
    void hudLabel() throws Exception {
        Scenes.holdRifle();
        List<String> drawn = new ArrayList<>();
        // A GuiGraphics that records each string with its position and then draws it as usual. The
        // expected lines are the ammo count with the gun id, then a version tag 12 pixels lower.
        new GunHudOverlay().render(new GuiGraphics() {
            @Override
            public int drawString(Font font, String text, int x, int y, int color) {
                drawn.add(text + " @" + x + "," + y);
                return super.drawString(font, text, x, y, color);
            }
        }, 0);
        assertEquals(List.of("30  tacz:demo_rifle @734,432", "[TaCZ:Accel] 1.3.3 @734,444"), drawn);
    }

    @Test
    void reloadsRefreshTheCaches() throws Exception {
        byte[] before = Scenes.bullets().get(AMMO_MODEL);
        BedrockPart bigger = new BedrockPart("bullet");
        // A larger bullet part, so that the new ammo model shows up as different vertex bytes.
        bigger.cubes.add(new BedrockCubeBox(0, 0, -1, -1, -3, 2, 2, 6, 0, 16, 16));
        ClientAmmoIndex old = ClientIndexManager.ammo(GunMod.AMMO);
        try {
            // A resource reload on a worker thread, as the game runs it: a new ammo model, a new built-in bullet model.
            Thread reload = new Thread(() -> {
                ClientIndexManager.stageAmmo(GunMod.AMMO, new ClientAmmoIndex(new BedrockAmmoModel(List.of(bigger)),
                        old.getAmmoEntityTextureLocation(), old.getTracerColor()));
                InternalAssetLoader.onResourceReload();
                ClientIndexManager.reload();
            });
            reload.start();
            // join() makes the staged index and the reload calls complete before the render thread
            // looks up the model.
            reload.join();
            // Until the render thread has cleared its caches, lookups bypass them; after, the caches refill anew.
            byte[] during = Scenes.bullets().get(AMMO_MODEL);
            assertFalse(Arrays.equals(before, during));
            // Runs the calls queued for the render thread, among them the cache clearing. The next
            // lookup must then refill the caches with the same bytes as during the reload.
            RenderSystem.replayQueue();
            assertArrayEquals(during, Scenes.bullets().get(AMMO_MODEL));
            assertSame(InternalAssetLoader.getBulletModel().orElseThrow(), EntityBulletRenderer.getModel().orElseThrow());
        } finally {
            // Puts the original ammo index back even on failure, so later tests draw the usual
            // bullet.
            ClientIndexManager.stageAmmo(GunMod.AMMO, old);
            ClientIndexManager.reload();
        }
    }

    @Test
    void posePoolInsideModelRenderAndRotationPool() throws Exception {
        FunctionalBedrockPart slot = new FunctionalBedrockPart("slot");
        List<Object> seen = new ArrayList<>();
        slot.functionalRenderer = (poseStack, consumer, context, light, overlay) -> {
            // Records, inside the model's render, whether the pool is active and which pose object
            // sits on top.
            seen.add(BedrockPoseStackPool.isActive());
            seen.add(poseStack.last());
        };
        BedrockPart root = new BedrockPart("root");
        root.children.add(slot);
        BedrockGunModel model = new BedrockGunModel(List.of(root));
        for (int frame = 0; frame < 2; frame++) {
            model.render(new PoseStack(), ItemStack.EMPTY, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    RenderType.entityCutout(ResourceLocation.parse("tacz:textures/gun/demo_rifle.png")), 0xF000F0, 0);
        }
        Game.drain();
        // Active inside the model's render, where the second frame pushes the poses the first one popped.
        assertEquals(List.of(true, true), List.of(seen.get(0), seen.get(2)));
        assertSame(seen.get(1), seen.get(3));
        PoseStack outside = new PoseStack();
        outside.pushPose();
        PoseStack.Pose popped = outside.last();
        // Outside a model's render the pool is off, so a push after a pop makes a new pose rather
        // than reusing the popped one.
        outside.popPose();
        outside.pushPose();
        assertFalse(BedrockPoseStackPool.isActive());
        assertNotSame(popped, outside.last());

        // Off the render thread parts keep the gun mod's own transform, with the axis rotations lent by the pool.
        List<Set<Object>> pooled = new ArrayList<>();
        Thread worker = new Thread(() -> {
            BedrockPart bone = new BedrockPart("bolt");
            bone.xRot = 0.3F;
            bone.yRot = -0.7F;
            bone.zRot = 1.1F;
            for (int frame = 0; frame < 2; frame++) {
                bone.translateAndRotateAndScale(new PoseStack());
                // Read on the worker itself, because the pool is per thread and the test thread
                // would see its own pool.
                pooled.add(rotationPool());
            }
        });
        worker.start();
        worker.join();
        // Each rotation goes back once applied, so one quaternion serves all three, frame after frame.
        assertEquals(1, pooled.get(0).size());
        assertEquals(pooled.get(0), pooled.get(1));
    }

    /** The quaternions this thread's rotation pool holds for reuse, by identity. */
    static Set<Object> rotationPool() {
        try {
            Field state = BedrockRotationPool.class.getDeclaredField("STATE");
            state.setAccessible(true);
            Object pool = ((ThreadLocal<?>) state.get(null)).get();
            Field available = pool.getClass().getDeclaredField("available");
            available.setAccessible(true);
            // An identity set, so that equal quaternions stay separate and the count shows how
            // many objects the pool really holds.
            Set<Object> quaternions = Collections.newSetFromMap(new IdentityHashMap<>());
            quaternions.addAll((Collection<?>) available.get(pool));
            return quaternions;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void bulletPassesThroughConfiguredBlocks() throws Exception {
        assertEquals(Set.of("BlockRayTraceMixin"), Game.merged(BlockRayTrace.class));
        Minecraft mc = Game.join();
        // The target block at z 37 is on the configured list, and the stone at z 34 is not.
        mc.level.setBlock(new BlockPos(40, 100, 37), new Block("tacz:target").defaultBlockState(), 3);
        mc.level.setBlock(new BlockPos(40, 100, 34), Blocks.STONE.defaultBlockState(), 3);
        List<String> configured = new ArrayList<>(List.of("minecraft:glass_pane", "tacz:target"));
        AmmoConfig.PASS_THROUGH_BLOCKS_2.set(configured);
        LoadingConfigEvent.onLoadingConfig(configEvent(GunMod.MOD_ID, false));
        await(() -> snapshot(configured) != null);
        EntityKineticBullet bullet = new EntityKineticBullet(mc.level, GunMod.AMMO, GunMod.RIFLE, GunMod.RIFLE, true, null);
        // Starts at z 39.5 moving -4 per tick. The first tick ends at 35.5 after crossing the
        // target's block (z 37 to 38). The second tick would reach 31.5 but meets the stone's face
        // at z 35.
        bullet.setPos(40.5, 100.25, 39.5);
        bullet.setDeltaMovement(0, 0, -4);
        bullet.tick();
        // Through the target (a pass-through block) into the next block's air.
        assertEquals(new Vec3(40.5, 100.25, 35.5), new Vec3(bullet.getX(), bullet.getY(), bullet.getZ()));
        bullet.tick();
        // Stopped where its path enters the stone.
        assertEquals(new Vec3(40.5, 100.25, 35.0), new Vec3(bullet.getX(), bullet.getY(), bullet.getZ()));
    }
}

/*
 * Checks the edge cases and error paths of the payload's jobs in a joined headless client, one
 * test per rule. Each test drives the gun mod through its own entry points: the hitbox helper, the
 * resource manager, config events, the animation channel, renderers and pose pools. It then
 * compares the result either with numbers traced by hand or with a Fresh copy loaded unwoven or
 * with one switch off. Subclasses supply configEvent, the loader's config object for a mod id, and
 * the client is joined once before any test runs.
 */
package org.galderen.taczt.jobs;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.GunMod;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.api.entity.ITargetEntity;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.nbt.GunItemDataAccessor;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.event.LoadingConfigEvent;
import com.tacz.guns.resource.manager.LazyJsonDataManager;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.HitboxHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.galderen.taczt.platform.v21.client.AttachmentPoseStackPool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on, grouped by job. */
abstract class JobRules {
    /**
     * The loader's config object for a mod's common config. Each subclass decides whether it
     * stands for a load or a reload; the Fabric one always passes reload.
     */
    abstract Object configEvent(String modId) throws Exception;

    @BeforeAll
    static void join() {
        Game.join();
    }

    /**
     * An ITargetEntity of size 0.5 by 2 in the joined client's level, so the hitbox test can give
     * it the same motion as a rider and compare the two.
     */
    static final class Target extends Entity implements ITargetEntity {
        Target() {
            super(new EntityType<>(0.5F, 2.0F), Game.join().level);
        }
    }

    @Test
    void hitboxesOfRidersTargetsAndStillMobs() {
        Entity rider = Jobs.mob(0, 64, 0);
        // The rider sits on a second mob, which is what makes it a rider for the hitbox helper.
        rider.startRiding(Jobs.mob(0, 64, 0));
        Entity target = new Target();
        Entity still = Jobs.mob(4, 64, 4);
        // Ticked without a move, so its motion is zero and its fixed box must equal its own
        // bounding box.
        still.tick();
        for (Entity moving : List.of(rider, target)) {
            moving.setPos(0, 64, 0);
            moving.tick();
            moving.setPos(-0.5, 64.25, 0);
        }
        // Each moving entity's last tick goes from (0, 64, 0) to (-0.5, 64.25, 0), a motion of
        // (-0.5, 0.25, 0). The box is swept by that motion (minX -0.5, maxY +0.25) and then moved
        // back by 7.5 times it, which is +3.75 in x and -1.875 in y.
        AABB box = rider.getBoundingBox();
        // Riders and targets move back 2.5 times their motion more: 7.5 times in all.
        AABB shifted = new AABB(box.minX - 0.5 + 3.75, box.minY - 1.875, box.minZ, box.maxX + 3.75, box.maxY + 0.25 - 1.875, box.maxZ);
        Entity shooter = Game.join().player;
        assertAll(() -> assertEquals(shifted, HitboxHelper.getFixedBoundingBox(rider, shooter)),
                () -> assertEquals(shifted, HitboxHelper.getFixedBoundingBox(target, shooter)),
                () -> assertEquals(still.getBoundingBox(), HitboxHelper.getFixedBoundingBox(still, shooter)));
    }

    @Test
    void resourceCacheGenerationsOwnersAndLargeFiles() throws Exception {
        // The small file holds 301 numbers in one array. The large one is a JSON string of 8 MiB
        // of letters plus its two quotes, so its file is just over 8 MiB.
        String small = "{\"ammo\":[" + "1,".repeat(300) + "1]}";
        String large = "\"" + "a".repeat(8 * 1024 * 1024) + "\"";
        Packs pack = Packs.of(Map.of("tacz:guns/small.json", small.getBytes(StandardCharsets.UTF_8),
                "tacz:guns/large.json", large.getBytes(StandardCharsets.UTF_8)));
        LazyJsonDataManager manager = new LazyJsonDataManager("guns");
        manager.prepare(pack, ProfilerFiller.EMPTY);
        // Waits until the manager has cached small.json, so the open counts taken next are final
        // and later opens can be told apart.
        pack.awaitCached(manager, "tacz:guns/small.json");
        int smallOpens = pack.opens("tacz:guns/small.json");
        int largeOpens = pack.opens("tacz:guns/large.json");
        // The length check below expects two characters fewer than the file, the quotes that JSON
        // parsing drops.
        String read = manager.readResourceElement(pack, ResourceLocation.parse("tacz:guns/large.json")).getAsString();
        assertAll(
                // Over 8 MiB: read from the file every time, never cached.
                () -> assertEquals(largeOpens + 1, pack.opens("tacz:guns/large.json")),
                () -> assertEquals(large.length() - 2, read.length()),
                // Another manager's entries are its own: its first read opens the file.
                () -> assertEquals(JsonParser.parseString(small),
                        new LazyJsonDataManager("guns").readResourceElement(pack, ResourceLocation.parse("tacz:guns/small.json"))),
                () -> assertEquals(smallOpens + 1, pack.opens("tacz:guns/small.json")));
        // A new load starts a new generation: what the last load cached is not served.
        manager.prepare(pack, ProfilerFiller.EMPTY);
        // One open came from the other manager's first read and one from this new load, which
        // gives smallOpens + 2.
        assertEquals(smallOpens + 2, pack.opens("tacz:guns/small.json"));
    }

    @Test
    void passThroughOnlyFromTheGunModsConfig() throws Exception {
        List<String> configured = List.of("minecraft:glass_pane");
        AmmoConfig.PASS_THROUGH_BLOCKS_2.set(configured);
        LoadingConfigEvent.onLoadingConfig(configEvent(GunMod.MOD_ID));
        Jobs.await(() -> Jobs.snapshot(configured) != null);
        // The config now holds only stone, but the reload event names another mod. The snapshot
        // must therefore still be the one built from the first list, which snapshot() checks by
        // list identity.
        AmmoConfig.PASS_THROUGH_BLOCKS_2.set(List.of("minecraft:stone"));
        LoadingConfigEvent.onReloadingConfig(configEvent("othermod"));
        assertNotNull(Jobs.snapshot(configured));
    }

    @Test
    void keyFrameCursorOnRandomAndBackwardAccess() throws Exception {
        // Seven keys. The expected index is the last key at or before the time, for example 1.2
        // gives index 4 (key 1), which is what the final check off the render thread expects.
        float[] times = {0, 0.1F, 0.25F, 0.5F, 1, 1.5F, 3};
        ObjectAnimationChannel channel = new ObjectAnimationChannel(times, new float[times.length][1]);
        ObjectAnimationChannel single = new ObjectAnimationChannel(new float[] {0.5F}, new float[][] {{1}});
        // A fixed seed keeps the 600 times the same from run to run.
        Random random = new Random(7);
        // The steps rotate among three kinds of time: a random time in [-0.5, 3.5), which reaches
        // before the first key and after the last; an exact key time; or 3.2 - i/150, which falls
        // from 3.2 to about -0.8 as i grows.
        for (int i = 0; i < 600; i++) {
            // Random jumps, exact key times, and playback running backwards.
            float time = i % 3 == 0 ? random.nextFloat() * 4 - 0.5F : i % 3 == 1 ? times[random.nextInt(times.length)] : 3.2F - i / 150F;
            assertEquals(Jobs.binarySearchIndex(times, time), channel.computeIndex(time), "at " + time);
            // A channel with one key must always answer index 0, whatever the time.
            assertEquals(0, single.computeIndex(time));
        }
        // Off the render thread the gun mod's own search runs.
        assertEquals(4, CompletableFuture.supplyAsync(() -> channel.computeIndex(1.2F)).get());
    }

    @Test
    void bulletsOfUnknownGunsOrAmmoDrawNothing() throws Exception {
        Scenes.holdRifle();
        Minecraft mc = Game.join();
        EntityBulletRenderer renderer = new EntityBulletRenderer(new EntityRendererProvider.Context());
        ResourceLocation unknown = ResourceLocation.fromNamespaceAndPath("tacz", "unknown");
        // The first bullet has an unknown id where the second has GunMod.AMMO, and the second has
        // unknown ids where the first has the rifle, so each lookup that can fail is hit once.
        for (EntityKineticBullet bullet : List.of(new EntityKineticBullet(mc.level, unknown, GunMod.RIFLE, GunMod.RIFLE, true, null),
                new EntityKineticBullet(mc.level, GunMod.AMMO, unknown, unknown, true, null))) {
            renderer.render(bullet, 0, 0, new PoseStack(), mc.renderBuffers().bufferSource(), 0xF000F0);
        }
        // drain builds and clears every batch started since the last call. An empty map means
        // neither bullet began drawing anything.
        assertEquals(Map.of(), Game.drain());
    }

    @Test
    void unknownAttachmentDrawsTheSlotPlaceholder() throws Exception {
        Map<String, byte[]> woven = Scenes.unknownAttachment();
        // The same scene in a Fresh copy left unwoven, which gives the gun mod's own output to
        // compare against.
        Map<String, byte[]> plain = Fresh.run(false, "unknownAttachment");
        assertTrue(woven.containsKey("RenderType[entity_translucent:texture=minecraft:missingno]"), woven::toString);
        assertEquals(plain.keySet(), woven.keySet());
        // The unwoven bytes, once their collapsed quads are dropped, must equal the woven bytes
        // type for type.
        plain.forEach((type, bytes) -> assertArrayEquals(Jobs.withoutCollapsedQuads(bytes), woven.get(type), type));
    }

    @Test
    void cubesAtEveryPose() throws Exception {
        List<?> scalar = Scenes.cubes();
        // The same scene in a woven Fresh copy with cubeMode set to VANILLA. At the identity and
        // moved-only poses the vanilla bytes still carry collapsed quads, so they are filtered
        // first. With no empty face, the two must match as they are.
        List<?> vanilla = Fresh.run(true, "cubes", "taczt.render.cubeMode=VANILLA");
        assertAll(() -> assertArrayEquals(Jobs.withoutCollapsedQuads((byte[]) vanilla.get(2)), (byte[]) scalar.get(2), "identity pose"),
                () -> assertArrayEquals(Jobs.withoutCollapsedQuads((byte[]) vanilla.get(3)), (byte[]) scalar.get(3), "moved only"),
                () -> assertArrayEquals((byte[]) vanilla.get(4), (byte[]) scalar.get(4), "no empty face"));
    }

    @Test
    void bonesOffTheRenderThread() throws Exception {
        // The same poses computed on the test thread, which is the render thread, and on a
        // common-pool thread must agree float for float.
        assertArrayEquals(Scenes.bonePoses(), CompletableFuture.supplyAsync(Scenes::bonePoses).get());
    }

    @Test
    void gunDataPassesThroughOnceKnown() throws Exception {
        Scenes.holdRifle();
        // The stack's heat is set to 150, and the expected heat progress is 1.0.
        ItemStack rifle = GunItemBuilder.create().setId(GunMod.RIFLE).setAmmoCount(0).build(null);
        rifle.set(GunItemDataAccessor.HEAT, 150.0F);
        GunAnimationStateContext context = new GunAnimationStateContext();
        context.setCurrentItem(rifle);
        // Once the context holds both the stack and the gun's data and display, processGunData
        // runs the given function and returns its result.
        context.setGun(new GunData(600, 100, true), ClientIndexManager.gunDisplay(GunMod.RIFLE));
        assertAll(() -> assertEquals("drawn", context.processGunData((gun, display) -> "drawn").orElseThrow()),
                () -> assertTrue(context.isOverHeat()),
                () -> assertEquals(1.0F, context.getHeatProgress()),
                () -> assertEquals(100L, context.getShootInterval()),
                () -> assertTrue(context.shouldSlide()));
    }

    @Test
    void attachmentScopesLeftOrNestedWithoutABorrow() throws Exception {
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
        // Runs on a new thread so that the thread-local pool has no stacks made yet. get() waits
        // for the task and rethrows any failure from that thread.
        new Thread(scopes).start();
        // PoseStack.clear() is true when only the base pose is left, so the borrowed stack comes
        // back with nothing pushed, even after the unbalanced early enter and leave.
        assertTrue(scopes.get().clear());
    }
}

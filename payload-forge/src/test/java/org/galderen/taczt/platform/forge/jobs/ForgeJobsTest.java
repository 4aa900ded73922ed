/*
 * Drives the gun mod's own client code (hit boxes, bullet and gun item renderers, animation
 * channels, cube models, HUD, reload listeners) and checks what the payload changes. Most checks
 * are Callable job classes that the test runs once through Scene.woven and once through
 * Scene.unwoven, then compares the two results. Vertex batches are compared after
 * withoutEmptyFaces drops quads whose four vertices are identical, because the woven side leaves
 * those out. The last test reads the pools' per-thread state by reflection through poolState, on
 * the test thread and on a second thread.
 */
package org.galderen.taczt.platform.forge.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.gui.overlay.GunHudOverlay;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.client.resource.pojo.model.FaceUVsItem;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.util.HitboxHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.galderen.taczt.platform.forge.client.BedrockPoseStackPool;
import org.galderen.taczt.platform.forge.client.BedrockRotationPool;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** The payload's CPU-side jobs, each reached through the gun mod's stand-in doing its ordinary work, woven. */
class ForgeJobsTest {
    /**
     * Passed as the packed light argument to every render call here.
     */
    static final int LIGHT = 0xF000F0;
    static final ResourceLocation AK47 = new ResourceLocation("tacz", "ak47");

    /** A mob: any non-player entity, 0.6 x 1.8 blocks. */
    static class Mob extends Entity {
        /**
         * Hands Entity a null level and a 0.6 by 1.8 size. After placing the mob at x, y, z, the
         * three fields get the position less dx, dy and dz, so the last motion between them is
         * (dx, dy, dz).
         */
        Mob(double x, double y, double z, double dx, double dy, double dz) {
            super(null, 0.6F, 1.8F);
            m_6034_(x, y, z);
            f_19790_ = x - dx;
            f_19791_ = y - dy;
            f_19792_ = z - dz;
        }
    }

    /**
     * Checks the box's six fields, in the order listed, against the given bounds to within 1e-6,
     * and prints the box on failure.
     */
    static void assertBox(AABB box, double... bounds) {
        assertArrayEquals(bounds, new double[] {box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_}, 1e-6, box::toString);
    }

    /**
     * The condition is checked before each 5 ms sleep, so a condition that already holds returns
     * at once. The deadline is five seconds of System.nanoTime after the call, and fail ends the
     * wait.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.nanoTime() > end) {
                fail("Timed out");
            }
        }
    }

    /** The gun mod's batches, less the empty faces of its cubes, which the payload leaves out. */
    static void assertBatchesEqual(Map<String, byte[]> expected, Map<String, byte[]> actual) {
        // The key sets must match exactly. Only the expected side is filtered, with a 36-byte
        // stride, so the actual batches must already hold no empty faces.
        assertEquals(expected.keySet(), actual.keySet());
        expected.forEach((type, bytes) -> assertArrayEquals(withoutEmptyFaces(bytes, 36), actual.get(type), type));
    }

    @Test
    void nonPlayerHitBoxIsSweptAlongItsLastMotionAndShiftedBack() {
        Mob mob = new Mob(10, 64, 10, 0.4, 0, 0);
        LocalPlayer player = Scene.player(ItemStack.f_41583_);
        // Box [9.7, 10.3] swept 0.4 forward on x, then moved back by five times the motion (2 blocks).
        assertBox(HitboxHelper.getFixedBoundingBox(mob, player), 7.7, 64, 9.7, 8.7, 65.8, 10.3);
        // For a player, the method gives back the very box instance that m_20191_ returns, not a
        // new one.
        player.m_6034_(3, 64, 3);
        assertSame(player.m_20191_(), HitboxHelper.getFixedBoundingBox(player, mob));
    }

    /** A gun's data file of a few kilobytes (small files do not shrink when compressed and are not kept). */
    static String gunData(int rpm) {
        // Builds 64 recoil key frames, 0.05 apart in time. The separator is skipped for i == 0 so
        // the array stays valid JSON.
        StringBuilder recoil = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            recoil.append(i == 0 ? "" : ",").append("{\"time\":").append(i * 0.05F).append(",\"value\":[0.25,0.5]}");
        }
        return "{\"ammo\":\"tacz:556x45\",\"rpm\":" + rpm + ",\"modes\":[\"AUTO\",\"SEMI\"],\"recoil\":[" + recoil + "]}";
    }

    /** Two tracer rounds of the rifle drawn by the gun mod's bullet renderer; also how many energy swirl types their tracers used. */
    public static final class Bullets implements Callable<List<Object>> {
        @Override
        public List<Object> call() {
            Scene.join();
            EntityBulletRenderer renderer = new EntityBulletRenderer();
            // Two rounds, at z = -8 and z = -9. Their three fields sit 0.1, 0 and 3 blocks from
            // the position, and the second round gets 20 in place of 0.
            for (int i = 0; i < 2; i++) {
                EntityKineticBullet bullet = new EntityKineticBullet(new EntityType<>(), null, new ResourceLocation("tacz", "762x39"),
                    AK47, ModernKineticGunItem.EMPTY_ID, true, null);
                bullet.m_6034_(0, 1, -8 - i);
                bullet.f_19790_ = 0.1;
                bullet.f_19791_ = 1;
                bullet.f_19792_ = -5 - i;
                bullet.m_146922_(20 * i);
                bullet.m_146926_(-10);
                PoseStack pose = new PoseStack();
                pose.m_85837_(0, -0.6, -8 - i);
                renderer.render(bullet, bullet.m_146908_(), 0.5F, pose, Minecraft.m_91087_().m_91269_().m_110104_(), LIGHT);
            }
            // Counts the render types whose names contain energy_swirl. The test expects 1 woven
            // and 2 unwoven, one per tracer.
            long swirls = Scene.builders().keySet().stream().filter(type -> type.toString().contains("energy_swirl")).count();
            // Index 0 holds the drained batches and index 1 holds the swirl count, as the test
            // reads them.
            return List.of(Scene.drain(), swirls);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void bulletsAndTracersDrawAsTheGunModDrawsThemThroughOneTracerRenderType() throws Exception {
        List<Object> woven = Scene.woven(Bullets.class), unwoven = Scene.unwoven(Bullets.class);
        Map<String, byte[]> batches = (Map<String, byte[]>) woven.get(0);
        assertBatchesEqual((Map<String, byte[]>) unwoven.get(0), batches);
        // The woven run must produce exactly two batches.
        assertEquals(2, batches.size(), batches.keySet()::toString);
        // The gun mod makes an energy swirl type per tracer; the payload hands the same one out again.
        assertEquals(List.of(1L, 2L), List.of(woven.get(1), unwoven.get(1)));
    }

    /** The scoped rifle in first person (bones and both arms), then far off: low-detail scope, and an unknown scope's slot plate. */
    public static final class Attachments implements Callable<Map<String, byte[]>> {
        @Override
        public Map<String, byte[]> call() {
            Scene.join();
            GunItemRendererWrapper renderer = new GunItemRendererWrapper();
            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            // The rifle carries the ACOG scope, so the first-person batches include the sight.
            ItemStack gun = Scene.gun("tacz:m4a1", "tacz:scope_acog_ta31");
            renderer.renderFirstPerson(Scene.player(gun), gun, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), buffers, LIGHT, 0);
            Map<String, byte[]> batches = new LinkedHashMap<>();
            // The "first person " prefix keeps these batches apart from the far draws' batches
            // under the same render type name.
            Scene.drain().forEach((type, bytes) -> batches.put("first person " + type, bytes));
            // The second id names no known scope, so the test expects a translucent batch that
            // uses the missingno texture.
            for (String scope : List.of("tacz:scope_acog_ta31", "tacz:no_such_scope")) {
                PoseStack far = new PoseStack();
                // Forty blocks away, far enough that the test finds the ACOG's lod texture in use.
                far.m_252880_(2, 0, -40);
                renderer.m_108829_(Scene.gun("tacz:m4a1", scope), ItemDisplayContext.GROUND, far, buffers, LIGHT, OverlayTexture.f_118083_);
            }
            Scene.drain().forEach((type, bytes) -> batches.put("far " + type, bytes));
            return batches;
        }
    }

    @Test
    void attachmentsAndHandsDrawWhatTheGunModDraws() throws Exception {
        Map<String, byte[]> woven = Scene.woven(Attachments.class);
        assertBatchesEqual(Scene.unwoven(Attachments.class), woven);
        // Gun bones (3 boxes) and both arms (2 boxes), 24 vertices of 36 bytes each, and the sight's one textured face.
        assertEquals((5 * 24 + 4) * 36, woven.get("first person " + RenderType.m_110452_(new ResourceLocation("tacz", "textures/gun/m4a1.png"))).length);
        // The low-detail ACOG texture appears only among the far batches.
        assertTrue(woven.containsKey("far " + RenderType.m_110452_(new ResourceLocation("tacz", "textures/attachment/lod/scope_acog_ta31.png"))));
        assertTrue(woven.keySet().stream().anyMatch(type -> type.startsWith("far RenderType[entity_translucent:") && type.contains("missingno")), woven.keySet()::toString);
    }

    /** Three first-person frames of the rifle with its bones turned, held, then its magazine turned further. */
    public static final class TurnedBones implements Callable<List<byte[]>> {
        @Override
        public List<byte[]> call() {
            Scene.join();
            ItemStack gun = Scene.gun("tacz:m4a1", null);
            LocalPlayer player = Scene.player(gun);
            BedrockGunModel model = TimelessAPI.getGunDisplay(gun).orElseThrow().getGunModel();
            BedrockPart root = model.getPart("gun"), mag = model.getPart("mag"), body = model.getPart("body");
            // Turning, offsetting and scaling the root, body and magazine gives each bone a
            // non-trivial transform to cache.
            root.zRot = 0.3F;
            root.yRot = -0.2F;
            root.offsetY = 0.05F;
            body.additionalQuaternion.rotationX(0.15F);
            body.xScale = 1.25F;
            mag.xRot = 0.5F;
            List<byte[]> frames = new ArrayList<>();
            // The first two frames repeat the same magazine angle and the third changes it. A
            // cached rotation reused without update would therefore make frame 2 differ from the
            // unwoven bytes.
            for (float magAngle : new float[] {0.5F, 0.5F, 0.9F}) {
                mag.xRot = magAngle;
                new GunItemRendererWrapper().renderFirstPerson(player, gun, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(),
                    Minecraft.m_91087_().m_91269_().m_110104_(), LIGHT, 0);
                // Only the first drained batch is kept for each frame.
                frames.add(Scene.drain().values().iterator().next());
            }
            return frames;
        }
    }

    @Test
    void cachedBoneRotationsGiveTheGunModsPose() throws Exception {
        // Scene.merged must report the named mixin on BedrockPart, so the comparison below
        // actually covers the cached path.
        assertTrue(Scene.merged(BedrockPart.class, "CachedBoneTransformMixin"));
        List<byte[]> woven = Scene.woven(TurnedBones.class), unwoven = Scene.unwoven(TurnedBones.class);
        // Frame by frame, each unwoven batch is compared after its empty faces are dropped.
        for (int frame = 0; frame < 3; frame++) {
            assertArrayEquals(withoutEmptyFaces(unwoven.get(frame), 36), woven.get(frame), "frame " + frame);
        }
    }

    /** A channel of six key frames played forward in small steps, as a state plays on the render thread. */
    public static final class Playback implements Callable<List<Object>> {
        @Override
        public List<Object> call() {
            Scene.join();
            // Keys at 0, 0.1, 0.25, 0.5, 1 and 2 seconds, with one-component values 0, 1, -1, 4, 2
            // and 0.
            ObjectAnimationChannel channel = new ObjectAnimationChannel(new float[] {0, 0.1F, 0.25F, 0.5F, 1, 2},
                new float[][] {{0}, {1}, {-1}, {4}, {2}, {0}});
            List<Object> samples = new ArrayList<>();
            // Starts before the first key and runs past the last, in about 138 steps of 1/60 s.
            // The cursor is thus checked outside the key range as well as inside it. Each step
            // adds the index and then the first result component.
            for (float time = -0.1F; time < 2.2F; time += 1 / 60F) {
                samples.add(channel.computeIndex(time));
                samples.add(channel.getResult(time)[0]);
            }
            return samples;
        }
    }

    @Test
    void keyFrameCursorFindsTheIndexTheBinarySearchFinds() throws Exception {
        assertTrue(Scene.merged(ObjectAnimationChannel.class, "AnimationChannelCursorMixin"));
        // The whole alternating list of indices and values must be equal between the two runs.
        assertEquals(Scene.unwoven(Playback.class), Scene.woven(Playback.class));
    }

    /** Three cubes (a box, a mirrored grown box, a one-face cube) of a model drawn turned, scaled and tinted. */
    public static final class Cubes implements Callable<byte[]> {
        @Override
        public byte[] call() {
            Scene.join();
            BedrockPart part = new BedrockPart("cubes");
            part.cubes.add(new BedrockCubeBox(0, 0, -1, -2, -3, 2, 4, 6, 0, false, 64, 64));
            part.cubes.add(new BedrockCubeBox(16, 8, 1, 0, 2, 3, 1, 2, 0.25F, true, 64, 64));
            part.cubes.add(new BedrockCubePerFace(-4, -4, 0, 8, 8, 1, 0, 32, 32, FaceUVsItem.singleSouthFace()));
            PoseStack pose = new PoseStack();
            pose.m_252880_(0.3F, -0.2F, -1.5F);
            pose.m_252781_(Axis.f_252436_.m_252977_(35));
            pose.m_85841_(1.5F, 0.75F, 1);
            new BedrockModel(List.of(part)).render(pose, ItemDisplayContext.GROUND, RenderType.m_110452_(new ResourceLocation("tacz", "cubes.png")),
                LIGHT, OverlayTexture.f_118083_, 1, 0.5F, 0.25F, 1);
            // The single batch drained is the one render type the model drew.
            return Scene.drain().values().iterator().next();
        }
    }

    /** The bytes (vertices of the given size) without quads whose four vertices are one (the empty faces of a cube). */
    static byte[] withoutEmptyFaces(byte[] bytes, int stride) {
        // Assumes the length is a multiple of 4 * stride; otherwise the last quad's reads run past
        // the array and throw.
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        for (int quad = 0; quad < bytes.length; quad += 4 * stride) {
            boolean empty = true;
            // Vertices 2 to 4 are compared byte by byte with vertex 1, since i % stride maps each
            // offset back into the first vertex. With stride 36, byte 100 is compared with byte
            // 28.
            for (int i = stride; i < 4 * stride; i++) {
                empty &= bytes[quad + i] == bytes[quad + i % stride];
            }
            // A quad is kept if any byte differs, and it is copied whole: 144 bytes for a stride
            // of 36.
            if (!empty) {
                kept.write(bytes, quad, 4 * stride);
            }
        }
        return kept.toByteArray();
    }

    @Test
    void cubesCompileToTheGunModsVerticesWithoutEmptyFaces() throws Exception {
        byte[] unwoven = Scene.unwoven(Cubes.class), woven = Scene.woven(Cubes.class);
        // Three cubes of 24 vertices each, at 36 bytes per vertex: 3 * 24 * 36 = 2592 bytes.
        assertEquals(3 * 24 * 36, unwoven.length);
        // The two boxes keep all 24 vertices, and the one-face cube keeps only its 4: 52 * 36 =
        // 1872 bytes.
        assertEquals((24 + 24 + 4) * 36, woven.length);
        assertArrayEquals(withoutEmptyFaces(unwoven, 36), woven);
    }

    @Test
    void gunStateReadsNeutralValuesWithoutGunData() {
        Scene.join();
        // A gun the pack has no data for, shown with the rifle's display.
        ItemStack gun = Scene.gun("tacz:no_such_gun", null);
        // The display id is set on the stack's tag, so the gun has a display even though it has no
        // gun data.
        gun.m_41784_().m_128359_("GunDisplayId", "tacz:m4a1_display");
        GunAnimationStateContext context = new GunAnimationStateContext();
        context.setCurrentGunItem(gun);
        // Overheat false, heat progress 0.0F, shoot interval 0L and slide false are the neutral
        // values expected.
        assertEquals(List.of(false, 0.0F, 0L, false), List.of(context.isOverHeat(), context.getHeatProgress(), context.getShootInterval(), context.shouldSlide()));
        // With no gun data, processGunData must not call through to a result.
        assertFalse(context.processGunData((iGun, display) -> display).isPresent());
    }

    @Test
    void hudDrawsTheGunModsTextAndThePayloadVersionBelow() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer saved = mc.f_91074_;
        // The HUD reads the client's player field, so a player holding the rifle is swapped in.
        // The finally block puts the saved one back, even if the assertion fails.
        mc.f_91074_ = Scene.player(Scene.gun("tacz:m4a1", null));
        try {
            GuiGraphics graphics = new GuiGraphics();
            new GunHudOverlay().render(graphics, 0, 400, 300);
            // Both texts start at x 330, and the payload's line sits 12 pixels below the gun mod's
            // line (271 against 259).
            assertEquals(List.of(new GuiGraphics.Text("31", 330, 259, 0xFFFFFF), new GuiGraphics.Text("[TaCZ:Accel] 1.3.3", 330, 271, 0xFFFFFF)),
                graphics.drawn());
        } finally {
            mc.f_91074_ = saved;
        }
    }

    @Test
    void reloadsClearTheRenderCaches() throws Exception {
        // Runs the bullet job once so that a bullet model is in place to compare with after the
        // reload.
        Scene.woven(Bullets.class);
        Object before = EntityBulletRenderer.getModel().orElseThrow();
        // The gun mod's resource reload listener.
        InternalAssetLoader.onResourceReload();
        ClientIndexManager.reload();
        // After the reload, the renderer's model is the one InternalAssetLoader holds for the
        // default bullet model, and a different object from before.
        assertSame(InternalAssetLoader.getBedrockModel(InternalAssetLoader.DEFAULT_BULLET_MODEL).orElseThrow(), EntityBulletRenderer.getModel().orElseThrow());
        assertNotSame(before, EntityBulletRenderer.getModel().orElseThrow());
        // Bullets now draw with the reloaded ammo model (here with its bone hidden): only the tracer is left.
        ClientIndexManager.AMMO_INDEX.get(new ResourceLocation("tacz", "762x39")).getAmmoEntityModel().getRoots().get(0).visible = false;
        EntityKineticBullet bullet = new EntityKineticBullet(new EntityType<>(), null, new ResourceLocation("tacz", "762x39"), AK47,
            ModernKineticGunItem.EMPTY_ID, true, null);
        new EntityBulletRenderer().render(bullet, 0, 0, new PoseStack(), Minecraft.m_91087_().m_91269_().m_110104_(), LIGHT);
        // The substring from 11 to the first colon takes the name out of
        // "RenderType[energy_swirl:…", since "RenderType[" is 11 characters long.
        assertEquals(List.of("energy_swirl"), Scene.drain().keySet().stream().map(type -> type.substring(11, type.indexOf(':'))).toList());
    }

    @SuppressWarnings("unchecked")
    static <T> T poolState(Class<?> pool, String field) throws ReflectiveOperationException {
        // STATE is a static ThreadLocal, so the value read belongs to the calling thread. This is
        // why the rotation pool is read inside the async task below.
        Field state = pool.getDeclaredField("STATE");
        state.setAccessible(true);
        Object local = ((ThreadLocal<?>) state.get(null)).get();
        Field value = local.getClass().getDeclaredField(field);
        value.setAccessible(true);
        // The cast is unchecked. T is whatever type the caller names, so a wrong field type fails
        // only where the value is used.
        return (T) value.get(local);
    }

    @Test
    void posePoolIsActiveAndReusedOnlyInsideAModelRenderAndRotationsAreReleased() throws Exception {
        Scene.join();
        ItemStack gun = Scene.gun("tacz:m4a1", null);
        LocalPlayer player = Scene.player(gun);
        BedrockGunModel model = TimelessAPI.getGunDisplay(gun).orElseThrow().getGunModel();
        // The live deque of this thread's pool, read again after each render.
        Deque<Matrix4f> pooled = poolState(BedrockPoseStackPool.class, "poseMatrices");
        // Clearing first makes the pool's contents come only from the renders below.
        BedrockPoseStackPool.clear();
        List<Set<Matrix4f>> afterRenders = new ArrayList<>();
        List<Boolean> insideRender = new ArrayList<>();
        for (int render = 0; render < 2; render++) {
            // The callback runs during the model's render and records whether the pool is active
            // at that point.
            model.delegateRender((pose, consumer, context, light, overlay) -> insideRender.add(BedrockPoseStackPool.isActive()));
            new GunItemRendererWrapper().renderFirstPerson(player, gun, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(),
                Minecraft.m_91087_().m_91269_().m_110104_(), LIGHT, 0);
            // An identity set is needed because Matrix4f equality compares values, while the test
            // asserts that the very same instances were reused.
            afterRenders.add(Collections.newSetFromMap(new IdentityHashMap<>()));
            afterRenders.get(render).addAll(pooled);
        }
        Scene.drain();
        assertEquals(List.of(true, true), insideRender);
        assertFalse(BedrockPoseStackPool.isActive());
        // The second render pushed and popped the matrices the first one left in the pool.
        assertFalse(afterRenders.get(0).isEmpty());
        assertEquals(afterRenders.get(0), afterRenders.get(1));
        // Outside a render, a push takes a fresh matrix and a pop hands nothing back.
        PoseStack outside = new PoseStack();
        outside.m_85836_();
        // A push outside a render must not take one of the pooled instances.
        assertFalse(afterRenders.get(0).contains(outside.m_85850_().m_252922_()));
        outside.m_85849_();
        // The pop outside a render leaves the pool's size unchanged.
        assertEquals(afterRenders.get(0).size(), pooled.size());

        // Off the render thread (no cached bones) a bone's axis rotations are borrowed and given back after each use.
        BedrockPart bone = model.getPart("mag");
        bone.xRot = 0.4F;
        bone.yRot = -0.3F;
        bone.zRot = 0.2F;
        // Runs on a common-pool thread, whose ThreadLocal pool state is separate from this
        // thread's.
        List<Object> rotations = CompletableFuture.supplyAsync(() -> {
            try {
                List<Object> result = new ArrayList<>();
                for (int pass = 0; pass < 2; pass++) {
                    PoseStack stack = new PoseStack();
                    bone.translateAndRotateAndScale(stack);
                    // Copied into a new Matrix4f and a new list, so each pass's values are fixed
                    // when recorded.
                    result.add(new Matrix4f(stack.m_85850_().m_252922_()));
                    result.add(new ArrayList<>(ForgeJobsTest.<Deque<Quaternionf>>poolState(BedrockRotationPool.class, "available")));
                }
                return result;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).get();
        // The expected pose is the offset, then the position divided by 16, then rotations about
        // Z, Y and X in that order.
        Matrix4f expected = new Matrix4f().translate(bone.offsetX, bone.offsetY, bone.offsetZ).translate(bone.x / 16, bone.y / 16, bone.z / 16).rotateZ(0.2F).rotateY(-0.3F).rotateX(0.4F);
        assertTrue(expected.equals((Matrix4f) rotations.get(0), 1e-6F), rotations.get(0)::toString);
        // Both passes must give the same matrix; index 2 is the second pass's matrix.
        assertEquals(rotations.get(0), rotations.get(2));
        // Each rotation goes back before the next is borrowed: one quaternion serves all three axes, pass after pass.
        assertEquals(1, ((List<?>) rotations.get(1)).size());
        assertSame(((List<?>) rotations.get(1)).get(0), ((List<?>) rotations.get(3)).get(0));
    }
}

/*
 * Runs an automated client smoke test from a per-frame hook, and only when the taczt.smoke system
 * property is set. frame() logs each screen change and requests a world once. On the first frame
 * that has both a world and a player, it puts the stack from buildSmokeGun into slot 0 on the
 * client player and, through a server task, on the class_3222 with the same UUID. After that one
 * of three modes runs: VISUALS hands control to the phase machine in visualFrame, which takes two
 * screenshots; PERFORMANCE waits out a warmup and a TacztClientBenchmark summary; otherwise the
 * run passes after twenty seconds. Every passing path ends in stop(), and every failure is thrown
 * as IllegalStateException.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.nbt.GunItemDataAccessor;
import com.tacz.guns.client.animation.screen.RefitTransform;
import com.tacz.guns.client.gui.GunRefitScreen;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_442;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7225;
import net.minecraft.class_8032;

import org.galderen.taczt.platform.fabric.v21.TacztForge;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.fabric.v21.client.gpu.IrisGpuBridge;

public final class PortSmokeProbe {

    /**
     * Read once when the class loads, so the probe cannot be switched on or off while the game
     * runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke");
    private static final boolean PERFORMANCE = Boolean.getBoolean("taczt.smoke.perf");
    private static final boolean VISUALS = Boolean.getBoolean("taczt.smoke.visuals");
    /**
     * Gun id taken from taczt.smoke.gun, with tacz:m4a1 as the default; both the built stack and
     * the held stack are checked against it.
     */
    private static final class_2960 SMOKE_GUN =
            class_2960.method_60654(System.getProperty("taczt.smoke.gun", "tacz:m4a1"));
    /**
     * Whole seconds from taczt.smoke.warmSeconds, default 15, with negative values clamped to 0.
     * Because the multiplier is a long literal, the product is computed in long, so 15 becomes
     * 15_000_000_000 without int overflow.
     */
    private static final long WARMUP_NANOS = Math.max(0, Integer.getInteger("taczt.smoke.warmSeconds", 15)) * 1_000_000_000L;

    /**
     * Counts only frames that have a world and a player. Its first value, 0, triggers the one-time
     * setup, and the final count is reported in the pass line.
     */
    private static int frames;
    private static long started;
    /**
     * These four baselines are copied from the GpuGunRenderer counters when the capture starts, so
     * the result reports only what happened during the capture window.
     */
    private static long modelCallsBefore;
    private static long capturesBefore;
    private static long directDrawsBefore;
    private static long fallbacksBefore;
    /**
     * Starts as null, so the first frame always logs its screen.
     */
    private static String lastScreen;
    private static boolean opened;
    private static boolean stopping;
    private static boolean captureStarted;
    private static boolean performanceReported;
    /**
     * Both fields are volatile because the server task writes them on the server thread while
     * visualFrame reads them on the client thread.
     */
    private static volatile long visualDeadline;
    private static volatile int visualPhase;

    private PortSmokeProbe() {
    }

    public static void frame() {
        if (!ENABLED || stopping) return;
        class_310 mc = class_310.method_1551();
        String screen = mc.field_1755 == null ? "none" : mc.field_1755.getClass().getName();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            TacztForge.logBenchmark("PORT_SMOKE_SCREEN " + screen);
        }
        // method_25419 is called on any class_8032 screen on every frame that screen is current.
        if (mc.field_1755 instanceof class_8032 onboarding) onboarding.method_25419();
        // The world request is made at most once, and only from a class_442 screen when
        // method_18506() returns null. If the supplied callback is ever invoked, it aborts the run
        // with "Smoke world failed to load".
        if (!opened && mc.field_1755 instanceof class_442 && mc.method_18506() == null) {
            opened = true;
            mc.method_41735().method_57784("TaCZ Omni Smoke", () -> {
                throw new IllegalStateException("Smoke world failed to load");
            });
        }
        // Until both values exist, frames does not advance, so the one-time setup waits for them.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // frames is post-incremented, so this test sees 0 on exactly one frame.
        if (frames++ == 0) {
            TacztForge.logBenchmark("PORT_SMOKE_BACKEND mode=" + GpuGunRenderer.mode() + " reloading="
                    + RenderReloadLifecycle.isReloading() + " gl40=" + org.lwjgl.opengl.GL.getCapabilities().OpenGL40
                    + " gl=" + org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_VERSION));
            // The mesh check is opt-in through taczt.smoke.mesh. Reflection failures are wrapped
            // so that they abort the run instead of being skipped.
            if (Boolean.getBoolean("taczt.smoke.mesh")) {
                try {
                    meshParity();
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Mesh smoke failed", failure);
                }
            }
            class_1799 smokeStack = buildSmokeGun(mc.field_1687.method_30349());
            // The run aborts if the stack is empty, if its item is not a GunItemDataAccessor, or
            // if its gun id differs from SMOKE_GUN; the requested id and the actual stack are both
            // logged.
            if (smokeStack.method_7960()
                    || !(smokeStack.method_7909() instanceof GunItemDataAccessor accessor)
                    || !SMOKE_GUN.equals(accessor.getGunId(smokeStack))) {
                throw new IllegalStateException("Smoke gun did not build: requested=" + SMOKE_GUN
                        + " stack=" + smokeStack);
            }
            mc.field_1724.method_31548().method_5447(0, smokeStack);
            // Visual runs also put the scope attachment into slot 1.
            if (VISUALS) {
                mc.field_1724.method_31548().method_5447(1,
                        AttachmentItemBuilder.create().setId(class_2960.method_60654("tacz:scope_acog_ta31")).build());
            }
            mc.field_1724.method_31548().field_7545 = 0;
            TacztForge.logBenchmark("PORT_SMOKE_GUN requested=" + SMOKE_GUN + " clientStack="
                    + accessor.getGunId(smokeStack));
            class_1132 server = mc.method_1576();
            UUID playerId = mc.field_1724.method_5667();
            // Skipped when method_1576() returns null. The server side builds its own stack from
            // server.method_30611() and does nothing if no player has this UUID.
            if (server != null) server.execute(() -> {
                class_3222 player = server.method_3760().method_14602(playerId);
                if (player == null) return;
                player.method_31548().method_5447(0, buildSmokeGun(server.method_30611()));
                if (VISUALS) {
                    player.method_31548().method_5447(1,
                            AttachmentItemBuilder.create().setId(class_2960.method_60654("tacz:scope_acog_ta31")).build());
                }
                player.method_31548().field_7545 = 0;
                player.field_7498.method_7623();
                // Builds the visual scene: five class_1533 entities at x = column*2, which gives
                // -4, -2, 0, 2 and 4, at y 119 and z -8. Each one gets a class_2246.field_10340
                // block at pos.method_10095() and a freshly built smoke gun, and the player is
                // then moved to (0.5, 119, 4.5). Setting visualPhase to 1 with a five-second
                // deadline starts visualFrame's sequence.
                if (VISUALS) {
                    class_3218 world = server.method_30002();
                    world.method_29199(6000L);
                    world.method_27910(1_000_000, 0, false, false);
                    player.method_7336(class_1934.field_9220);
                    for (int column = -2; column <= 2; column++) {
                        class_2338 pos = new class_2338(column * 2, 119, -8);
                        world.method_8652(pos.method_10095(), class_2246.field_10340.method_9564(), 3);
                        class_1533 frame = new class_1533(world, pos, class_2350.field_11035);
                        frame.method_6933(buildSmokeGun(server.method_30611()), false);
                        frame.method_5648(true);
                        frame.method_5684(true);
                        world.method_8649(frame);
                    }
                    player.field_13987.method_14363(0.5D, 119.0D, 4.5D, 180.0F, 0.0F);
                    visualDeadline = System.nanoTime() + 5_000_000_000L;
                    visualPhase = 1;
                }
            });
            // Every timeout and warmup is measured from this point, even though the server task
            // may run later.
            started = System.nanoTime();
        }

        // Visual runs never reach the performance path or the default path.
        if (VISUALS) {
            visualFrame(mc);
            return;
        }

        // Nothing is measured on a frame where a screen is open.
        if (mc.field_1755 != null) return;
        if (PERFORMANCE) {
            long elapsed = System.nanoTime() - started;
            // The capture starts after warmup. In AUTO mode it also waits until auto calibration
            // has finished; any other mode starts as soon as warmup ends.
            if (!captureStarted && elapsed >= WARMUP_NANOS
                    && (GpuGunRenderer.mode() != GpuGunRenderer.Mode.AUTO || !GpuGunRenderer.autoCalibrationPending())) {
                class_1799 held = mc.field_1724.method_6047();
                class_2960 heldGun = held.method_7909() instanceof GunItemDataAccessor accessor ? accessor.getGunId(held) : null;
                // The capture aborts if the held stack is not the requested gun, so the timings
                // always belong to SMOKE_GUN.
                if (!SMOKE_GUN.equals(heldGun)) {
                    throw new IllegalStateException("Smoke capture has wrong held gun: expected=" + SMOKE_GUN
                            + " actual=" + heldGun);
                }
                captureStarted = true;
                modelCallsBefore = GpuGunRenderer.modelCalls;
                capturesBefore = GpuGunRenderer.captures;
                directDrawsBefore = GpuGunRenderer.directDraws();
                fallbacksBefore = GpuGunRenderer.fallbacks;
                TacztClientBenchmark.start();
                TacztForge.logBenchmark("PORT_FIRSTPERSON_CAPTURE_START mode=" + GpuGunRenderer.mode()
                        + " warmupSeconds=" + (WARMUP_NANOS / 1_000_000_000L));
            }
            if (captureStarted && !performanceReported) {
                // This returns null until the benchmark finishes, so it is polled once per frame.
                // Each counter in the report is the current value minus its baseline.
                TacztClientBenchmark.Summary summary = TacztClientBenchmark.consumeCompletedSummary();
                if (summary != null) {
                    performanceReported = true;
                    TacztForge.logBenchmark("PORT_FIRSTPERSON_RESULT mode=" + GpuGunRenderer.mode()
                            + " " + summary.format()
                            + " " + WholeFrameMetrics.report()
                            + " modelCalls=" + (GpuGunRenderer.modelCalls - modelCallsBefore)
                            + " gpuCaptures=" + (GpuGunRenderer.captures - capturesBefore)
                            + " directDraws=" + (GpuGunRenderer.directDraws() - directDrawsBefore)
                            + " fallbacks=" + (GpuGunRenderer.fallbacks - fallbacksBefore)
                            + " auto=" + GpuGunRenderer.diagnostics());
                }
            }
            if (performanceReported) {
                TacztForge.logBenchmark("PORT_SMOKE_PASS frames=" + frames + " mode=" + GpuGunRenderer.mode()
                        + " " + GpuGunRenderer.stats()
                        + " directDraws=" + GpuGunRenderer.directDraws());
                stop(mc);
                return;
            }
            // The 120-second limit counts from started and includes warmup; with the default 15
            // seconds of warmup, the capture has up to 105 seconds to finish.
            if (elapsed > 120_000_000_000L) throw new IllegalStateException("Timed first-person capture did not complete");
            return;
        }
        // The default mode passes purely on time, twenty seconds after setup.
        if (System.nanoTime() - started > 20_000_000_000L) {
            TacztForge.logBenchmark("PORT_SMOKE_PASS frames=" + frames + " "
                    + GpuGunRenderer.stats() + " directDraws=" + GpuGunRenderer.directDraws());
            stop(mc);
        }
    }

    /**
     * Does nothing while visualPhase is 0, because the server task has not run yet. Each phase
     * waits for visualDeadline, performs one step and sets the next deadline three seconds later.
     * The order is: screenshot of the frames, open GunRefitScreen, select the scope view and open
     * a new refit screen, screenshot the refit screen, then close the screen and stop. The minimum
     * time is 5 + 4*3 = 17 seconds.
     */
    private static void visualFrame(class_310 mc) {
        if (visualPhase < 1) return;
        // In phases 1 and 2, every frame pins the client player to the same position and angles as
        // the server teleport, including field_5982 and field_6004, and sets its velocity to zero.
        if (visualPhase <= 2) {
            mc.field_1724.method_5814(0.5D, 119.0D, 4.5D);
            mc.field_1724.method_36456(180.0F);
            mc.field_1724.method_36457(0.0F);
            mc.field_1724.field_5982 = 180.0F;
            mc.field_1724.field_6004 = 0.0F;
            mc.field_1724.method_18800(0.0D, 0.0D, 0.0D);
        }
        if (System.nanoTime() < visualDeadline) return;
        if (visualPhase == 1) {
            class_318.method_22690(mc.field_1697, "taczt-item-frame-gun-wall.png", mc.method_1522(),
                    message -> TacztForge.logBenchmark("PORT_VISUAL_SCREENSHOT itemFrames " + message.getString()));
            TacztForge.logBenchmark("PORT_VISUAL_CAPTURE itemFrames count=5 shaderPack="
                    + (IrisGpuBridge.activeBridge() != null));
            visualPhase = 2;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else if (visualPhase == 2) {
            mc.method_1507(new GunRefitScreen());
            visualPhase = 3;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else if (visualPhase == 3) {
            // A false result from changeRefitScreenView aborts the run before the new screen is
            // opened.
            if (!RefitTransform.changeRefitScreenView(AttachmentType.SCOPE)) {
                throw new IllegalStateException("Could not select scope preview transform");
            }
            mc.method_1507(new GunRefitScreen());
            visualPhase = 4;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else if (visualPhase == 4) {
            class_318.method_22690(mc.field_1697, "taczt-gun-refit-preview.png", mc.method_1522(),
                    message -> TacztForge.logBenchmark("PORT_VISUAL_SCREENSHOT gunRefit " + message.getString()));
            TacztForge.logBenchmark("PORT_VISUAL_CAPTURE gunRefit screen="
                    + mc.field_1755.getClass().getName());
            visualPhase = 5;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else {
            mc.method_1507(null);
            TacztForge.logBenchmark("PORT_VISUAL_PASS itemFrames=5 gunRefit=true");
            stop(mc);
        }
    }

    /**
     * stopping is set first so that any later call to frame() returns at once. The server, if
     * present, gets method_3747(false), a world that is still loaded is replaced by a new
     * class_442 screen, and method_1592() is called last.
     */
    private static void stop(class_310 mc) {
        stopping = true;
        class_1132 server = mc.method_1576();
        if (server != null) server.method_3747(false);
        if (mc.field_1687 != null) mc.method_56134(new class_442());
        mc.method_1592();
    }

    /**
     * Each side passes its own registries, the client world's or the server's. The stack always
     * holds 30 rounds, and visual runs add the scope attachment.
     */
    private static class_1799 buildSmokeGun(class_7225.class_7874 registries) {
        GunItemBuilder builder = GunItemBuilder.create().setId(SMOKE_GUN).setAmmoCount(30);
        if (VISUALS) {
            builder.putAttachment(AttachmentType.SCOPE, class_2960.method_60654("tacz:scope_acog_ta31"));
        }
        return builder.build(registries);
    }

    /**
     * First checks that PolyMesh declares a method whose name contains "taczt$", then builds a
     * mesh from a one-polygon JSON fixture and reads its eight baked arrays through reflection.
     */
    private static void meshParity() throws ReflectiveOperationException {
        Class<?> meshType = Class.forName("com.example.taczmeshloader.core.PolyMesh");
        boolean mixed = Arrays.stream(meshType.getDeclaredMethods()).anyMatch(m -> m.getName().contains("taczt$"));
        if (!mixed) throw new IllegalStateException("Mesh optimizer did not inject");
        JsonObject json = JsonParser.parseString("""
                {"positions":[[0,0,0],[16,4,0],[0,16,8]],"normals":[[0,0,1]],
                "uvs":[[0,0],[1,0],[0,1]],"normalized_uvs":true,
                "polys":[[[0,0,0],[1,0,1],[2,0,2]]]}""").getAsJsonObject();
        Object mesh = meshType.getConstructor(JsonObject.class, float.class, float.class, float[].class)
                .newInstance(json, 16.0F, 16.0F, new float[] {0.0F, 0.0F, 0.0F});
        String[] names = {"bakedX", "bakedY", "bakedZ", "bakedNX", "bakedNY", "bakedNZ", "bakedU", "bakedV"};
        float[][] data = new float[8][];
        for (int i = 0; i < names.length; i++) {
            var f = meshType.getDeclaredField(names[i]);
            f.setAccessible(true);
            data[i] = (float[]) f.get(mesh);
        }
        var method = meshType.getMethod("compileConsumer", class_4587.class_4665.class, class_4588.class,
                int.class, int.class, float.class, float.class, float.class, float.class);
        // Uses 32 poses whose X rotation grows by 0.1 and X scale by 0.03 for each sample. For
        // example, sample 10 rotates by 1.0 on X and scales X by 1.3.
        for (int sample = 0; sample < 32; sample++) {
            class_4587 pose = new class_4587();
            pose.method_22904(0.25D, -0.7D, 0.3D);
            pose.method_22907(new org.joml.Quaternionf().rotateXYZ(0.1F * sample, 0.2F, 0.4F));
            pose.method_22905(1.0F + sample * 0.03F, 0.7F, 1.4F);
            java.util.List<Object[]> vertices = new java.util.ArrayList<>();
            // The proxy records only calls with exactly 11 arguments. For non-void methods it
            // returns itself, so chained calls keep reaching the recorder.
            class_4588 collector = (class_4588) java.lang.reflect.Proxy.newProxyInstance(
                    meshType.getClassLoader(), new Class<?>[] {class_4588.class}, (proxy, m, args) -> {
                        if (args != null && args.length == 11) vertices.add(args.clone());
                        return m.getReturnType() == void.class ? null : proxy;
                    });
            method.invoke(mesh, pose.method_23760(), collector, 0x00F000F0, 0x000A_0000, 0.2F, 0.5F, 0.7F, 0.0F);
            // Exactly four recorded vertex calls are required for each pose.
            if (vertices.size() != 4) throw new IllegalStateException("Missing mesh vertices");
            for (int i = 0; i < 4; i++) {
                // The expected position is the baked position under the pose matrix. The expected
                // normal is the negated baked normal passed through method_56820, and the UVs are
                // compared unchanged, each within 0.00001.
                var p = pose.method_23760().method_23761().transformPosition(data[0][i], data[1][i], data[2][i], new org.joml.Vector3f());
                var n = pose.method_23760().method_56820(-data[3][i], -data[4][i], -data[5][i], new org.joml.Vector3f());
                Object[] v = vertices.get(i);
                float[] actual = {(Float) v[0], (Float) v[1], (Float) v[2], (Float) v[4], (Float) v[5],
                        (Float) v[8], (Float) v[9], (Float) v[10]};
                float[] expected = {p.x, p.y, p.z, data[6][i], data[7][i], n.x, n.y, n.z};
                for (int j = 0; j < 8; j++) {
                    if (Math.abs(actual[j] - expected[j]) > 0.00001F) throw new IllegalStateException("Mesh parity mismatch");
                }
                // Arguments 3, 6 and 7 must equal the fixed values given here and to
                // compileConsumer, so these attributes must pass through unchanged.
                if ((Integer) v[3] != 0x0033_7FB2 || (Integer) v[6] != 0x000A_0000 || (Integer) v[7] != 0x00F000F0) {
                    throw new IllegalStateException("Mesh attributes changed");
                }
            }
        }
        // 32 poses times 4 vertices gives the 128 vertices reported.
        TacztForge.logBenchmark("MESH_PARITY_PASS transformedFixtures=32 vertices=128 stencilAlpha=0");
    }
}

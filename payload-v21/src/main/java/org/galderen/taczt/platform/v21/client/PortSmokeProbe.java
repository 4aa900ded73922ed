/*
 * Drives an opt-in client smoke run from a per-frame hook. frame() logs screen changes, dismisses
 * the accessibility onboarding screen and opens a named world from the title screen. On the first
 * in-world frame it builds the smoke gun, checks its id and puts it in hotbar slot 0 on both the
 * client and the integrated server. Later frames take one of three paths: the visual capture steps
 * in visualFrame, the timed first-person benchmark, or a plain 20-second run; each path ends in
 * stop(). Static fields carry the state between frames, and the two volatile fields are also
 * written on the server thread.
 */
package org.galderen.taczt.platform.v21.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.TacztForge;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Opt-in 1.21 rendering smoke. Does nothing unless -Dtaczt.smoke=true is
 * supplied; -Dtaczt.smoke.perf and -Dtaczt.smoke.visuals select the
 * first-person benchmark and the screenshot captures.
 */
public final class PortSmokeProbe {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke");
    private static final boolean PERFORMANCE = Boolean.getBoolean("taczt.smoke.perf");
    private static final boolean VISUALS = Boolean.getBoolean("taczt.smoke.visuals");
    private static final ResourceLocation SMOKE_GUN = ResourceLocation.parse(
            System.getProperty("taczt.smoke.gun", "tacz:m4a1"));
    /**
     * Negative warm-up settings are clamped to zero, and the long literal widens the product, so
     * the default 15 gives 15_000_000_000 ns.
     */
    private static final long WARMUP_NANOS =
            Math.max(0, Integer.getInteger("taczt.smoke.warmSeconds", 15)) * 1_000_000_000L;
    /**
     * Counts in-world frames; the value 0 before the increment marks the first one, which runs the
     * one-time setup.
     */
    private static int frames;
    private static long started;
    /**
     * These four hold the renderer counters at capture start, so the result reports only what
     * changed during the benchmark.
     */
    private static long modelCallsBefore;
    private static long capturesBefore;
    private static long directDrawsBefore;
    private static long fallbacksBefore;
    /**
     * Class name of the last logged screen, or "none"; a screen line is logged only when this
     * changes.
     */
    private static String lastScreen;
    private static boolean opened;
    /**
     * Set by stop() so that frames rendered during shutdown return at once.
     */
    private static boolean stopping;
    private static boolean captureStarted;
    private static boolean performanceReported;
    /**
     * Written by the server task and by visualFrame, and read on the client thread. Phase 0 means
     * the server has not yet built the visual scene. Phases 1 to 5 each wait until this deadline
     * before acting.
     */
    private static volatile long visualDeadline;
    private static volatile int visualPhase;

    private PortSmokeProbe() {
    }

    /**
     * Returns at once unless the smoke property is set. Until a level and a player exist, it only
     * handles screens, so world loading runs across many calls.
     */
    public static void frame() {
        if (!ENABLED || stopping) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        String screen = mc.screen == null ? "none" : mc.screen.getClass().getName();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            TacztForge.logBenchmark("PORT_SMOKE_SCREEN " + screen);
        }
        // Closes the onboarding screen, because the world open below waits for a title screen.
        if (mc.screen instanceof AccessibilityOnboardingScreen onboarding) {
            onboarding.onClose();
        }
        // The opened flag makes the world open happen only once, and the null-overlay check keeps
        // it from starting while an overlay is still shown.
        if (!opened && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            opened = true;
            mc.createWorldOpenFlows().openWorld("TaCZ Omni Smoke", () -> {
                throw new IllegalStateException("Smoke world failed to load");
            });
        }
        if (mc.level == null || mc.player == null) {
            return;
        }
        // The post-increment makes this block run only on the first in-world frame.
        if (frames++ == 0) {
            TacztForge.logBenchmark("PORT_SMOKE_BACKEND mode=" + GpuGunRenderer.mode()
                    + " reloading=" + RenderReloadLifecycle.isReloading()
                    + " gl40=" + GL.getCapabilities().OpenGL40
                    + " gl=" + GL11.glGetString(GL11.GL_VERSION));
            // Reflective failures in the mesh check are rethrown as an unchecked error, which
            // aborts the smoke run.
            if (Boolean.getBoolean("taczt.smoke.mesh")) {
                try {
                    meshParity();
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Mesh smoke failed", exception);
                }
                MeshLoaderSmokeProbe.check();
            }

            ItemStack smokeStack = buildSmokeGun(mc.level.registryAccess());
            // Fails fast on an empty stack, a non-gun item, or a gun whose id differs from
            // taczt.smoke.gun, so the benchmark never measures the wrong weapon.
            if (smokeStack.isEmpty()
                    || !(smokeStack.getItem() instanceof com.tacz.guns.api.item.nbt.GunItemDataAccessor accessor)
                    || !SMOKE_GUN.equals(accessor.getGunId(smokeStack))) {
                throw new IllegalStateException("Smoke gun did not build: requested=" + SMOKE_GUN + " stack=" + smokeStack);
            }
            mc.player.getInventory().setItem(0, smokeStack);
            if (VISUALS) {
                mc.player.getInventory().setItem(1, com.tacz.guns.api.item.builder.AttachmentItemBuilder.create()
                        .setId(ResourceLocation.parse("tacz:scope_acog_ta31")).build());
            }
            mc.player.getInventory().selected = 0;
            TacztForge.logBenchmark("PORT_SMOKE_GUN requested=" + SMOKE_GUN
                    + " clientStack=" + accessor.getGunId(smokeStack));
            // Repeats the same setup on the integrated server thread and finds the player there by
            // UUID. If that player is not found, the task does nothing. broadcastChanges sends the
            // server inventory to the client.
            IntegratedServer server = mc.getSingleplayerServer();
            UUID playerId = mc.player.getUUID();
            if (server != null) {
                server.execute(() -> {
                    var player = server.getPlayerList().getPlayer(playerId);
                    if (player != null) {
                        player.getInventory().setItem(0, buildSmokeGun(server.registryAccess()));
                        if (VISUALS) {
                            player.getInventory().setItem(1, com.tacz.guns.api.item.builder.AttachmentItemBuilder.create()
                                    .setId(ResourceLocation.parse("tacz:scope_acog_ta31")).build());
                        }
                        player.getInventory().selected = 0;
                        player.inventoryMenu.broadcastChanges();
                        // Fixes day time at 6000 and clears the weather. It then puts five
                        // invisible, invulnerable item frames at x = -4, -2, 0, 2, 4 (y 119, z
                        // -8), each hung on a stone block one step north. Finally it teleports the
                        // player to z 4.5, facing north toward them.
                        if (VISUALS) {
                            var world = server.overworld();
                            world.setDayTime(6000L);
                            world.setWeatherParameters(1_000_000, 0, false, false);
                            player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                            for (int column = -2; column <= 2; column++) {
                                var pos = new net.minecraft.core.BlockPos(column * 2, 119, -8);
                                world.setBlock(pos.north(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
                                var frame = new net.minecraft.world.entity.decoration.ItemFrame(
                                        world, pos, net.minecraft.core.Direction.SOUTH);
                                frame.setItem(buildSmokeGun(server.registryAccess()), false);
                                frame.setInvisible(true);
                                frame.setInvulnerable(true);
                                world.addFreshEntity(frame);
                            }
                            player.connection.teleport(0.5, 119.0, 4.5, 180.0F, 0.0F);
                            // The deadline is written before the phase, so a client that reads
                            // phase 1 also sees a deadline five seconds out.
                            visualDeadline = System.nanoTime() + 5_000_000_000L;
                            visualPhase = 1;
                        }
                    }
                });
            }
            // Both the benchmark timeout and the 20-second run are measured from here, after
            // setup.
            started = System.nanoTime();
        }

        // Visual runs skip both timed paths; visualFrame alone decides when they end.
        if (VISUALS) {
            visualFrame(mc);
            return;
        }
        // Benchmark logic pauses while any screen is open, although frames are still counted
        // above.
        if (mc.screen != null) {
            return;
        }
        if (PERFORMANCE) {
            long elapsed = System.nanoTime() - started;
            // Capture starts once warm-up has passed and, in AUTO mode, once calibration is no
            // longer pending. For example, with 15 s of warm-up and calibration finishing at 20 s,
            // capture starts at 20 s.
            if (!captureStarted && elapsed >= WARMUP_NANOS
                    && (GpuGunRenderer.mode() != GpuGunRenderer.Mode.AUTO
                    || !GpuGunRenderer.autoCalibrationPending())) {
                var held = mc.player.getMainHandItem();
                net.minecraft.resources.ResourceLocation heldGun =
                        held.getItem() instanceof com.tacz.guns.api.item.nbt.GunItemDataAccessor accessor
                                ? accessor.getGunId(held) : null;
                // Guards against the server having replaced or moved the held stack since setup.
                if (!SMOKE_GUN.equals(heldGun)) {
                    throw new IllegalStateException("Smoke capture has wrong held gun: expected="
                            + SMOKE_GUN + " actual=" + heldGun);
                }
                captureStarted = true;
                modelCallsBefore = GpuGunRenderer.modelCalls;
                capturesBefore = GpuGunRenderer.captures;
                directDrawsBefore = GpuGunRenderer.directDraws();
                fallbacksBefore = GpuGunRenderer.fallbacks;
                TacztClientBenchmark.start();
                TacztForge.logBenchmark("PORT_FIRSTPERSON_CAPTURE_START mode="
                        + GpuGunRenderer.mode() + " warmupSeconds=" + (WARMUP_NANOS / 1_000_000_000L));
            }
            // A null summary means none is ready yet, so this polls every frame.
            // performanceReported keeps the result from being logged twice.
            if (captureStarted && !performanceReported) {
                TacztClientBenchmark.Summary summary = TacztClientBenchmark.consumeCompletedSummary();
                if (summary != null) {
                    performanceReported = true;
                    TacztForge.logBenchmark("PORT_FIRSTPERSON_RESULT mode=" + GpuGunRenderer.mode()
                            + ' ' + summary.format()
                            + ' ' + WholeFrameMetrics.report()
                            + " modelCalls=" + (GpuGunRenderer.modelCalls - modelCallsBefore)
                            + " gpuCaptures=" + (GpuGunRenderer.captures - capturesBefore)
                            + " directDraws=" + (GpuGunRenderer.directDraws() - directDrawsBefore)
                            + " fallbacks=" + (GpuGunRenderer.fallbacks - fallbacksBefore)
                            + " auto=" + GpuGunRenderer.diagnostics());
                }
            }
            // Passes on the frame the result arrives. Otherwise the run fails 120 s after setup;
            // the limit counts from started, not from capture start, so it includes the warm-up.
            if (performanceReported) {
                TacztForge.logBenchmark("PORT_SMOKE_PASS frames=" + frames
                        + " mode=" + GpuGunRenderer.mode() + ' ' + GpuGunRenderer.stats()
                        + " directDraws=" + GpuGunRenderer.directDraws());
                stop(mc);
            } else if (elapsed > 120_000_000_000L) {
                throw new IllegalStateException("Timed first-person capture did not complete");
            }
            return;
        }
        // Without the perf or visuals properties, the run renders for 20 s after setup and passes
        // if nothing has thrown.
        if (System.nanoTime() - started > 20_000_000_000L) {
            TacztForge.logBenchmark("PORT_SMOKE_PASS frames=" + frames
                    + ' ' + GpuGunRenderer.stats() + " directDraws=" + GpuGunRenderer.directDraws());
            stop(mc);
        }
    }

    /**
     * Steps through the visual captures: the item-frame wall screenshot, then the gun refit
     * screen with the scope view. Logs whether an Iris shader pack bridge is active.
     */
    private static void visualFrame(Minecraft mc) {
        if (visualPhase < 1) {
            return;
        }
        // The player's position, rotation, previous rotation and motion are re-pinned every frame,
        // so both wall screenshots are taken from the same view.
        if (visualPhase <= 2) {
            // Keep the player fixed facing the weapon-laden wall for both preview and static screenshots.
            mc.player.setPos(0.5, 119.0, 4.5);
            mc.player.setYRot(180.0F);
            mc.player.setXRot(0.0F);
            mc.player.yRotO = 180.0F;
            mc.player.xRotO = 0.0F;
            mc.player.setDeltaMovement(0.0, 0.0, 0.0);
        }
        // Each phase acts once its deadline passes and then sets the next deadline 3 s later.
        if (System.nanoTime() < visualDeadline) {
            return;
        }
        // Phase 1 grabs the wall, 2 opens the refit screen, 3 switches to the scope view and
        // reopens the screen, 4 grabs the refit screen, and 5 closes it and stops.
        if (visualPhase == 1) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory,
                    "taczt-item-frame-gun-wall.png", mc.getMainRenderTarget(),
                    message -> TacztForge.logBenchmark("PORT_VISUAL_SCREENSHOT itemFrames "
                            + message.getString()));
            // The count of 5 matches the five item frames that the server task places.
            TacztForge.logBenchmark("PORT_VISUAL_CAPTURE itemFrames count=5 shaderPack="
                    + (org.galderen.taczt.platform.v21.client.gpu.IrisGpuBridge.activeBridge() != null));
            visualPhase = 2;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else if (visualPhase == 2) {
            mc.setScreen(new com.tacz.guns.client.gui.GunRefitScreen());
            visualPhase = 3;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else if (visualPhase == 3) {
            // A false return means the scope view could not be selected, and that is treated as a
            // failure of the run.
            if (!com.tacz.guns.client.animation.screen.RefitTransform.changeRefitScreenView(
                    com.tacz.guns.api.item.attachment.AttachmentType.SCOPE)) {
                throw new IllegalStateException("Could not select scope preview transform");
            }
            mc.setScreen(new com.tacz.guns.client.gui.GunRefitScreen());
            visualPhase = 4;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else if (visualPhase == 4) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory,
                    "taczt-gun-refit-preview.png", mc.getMainRenderTarget(),
                    message -> TacztForge.logBenchmark("PORT_VISUAL_SCREENSHOT gunRefit "
                            + message.getString()));
            TacztForge.logBenchmark("PORT_VISUAL_CAPTURE gunRefit screen="
                    + mc.screen.getClass().getName());
            visualPhase = 5;
            visualDeadline = System.nanoTime() + 3_000_000_000L;
        } else {
            mc.setScreen(null);
            TacztForge.logBenchmark("PORT_VISUAL_PASS itemFrames=5 gunRefit=true");
            stop(mc);
        }
    }

    /**
     * Sets stopping first, so frame() ignores the frames rendered during shutdown. It then halts
     * the integrated server if one exists, disconnects to a title screen if a level is loaded, and
     * stops the client.
     */
    private static void stop(Minecraft mc) {
        stopping = true;
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            server.halt(false);
        }
        if (mc.level != null) {
            mc.disconnect(new TitleScreen());
        }
        mc.stop();
    }

    /**
     * Builds a stack with the configured gun id and 30 rounds, and fits the ACOG scope in visual
     * runs. A fresh stack is built for the client, the server and each item frame.
     */
    private static ItemStack buildSmokeGun(net.minecraft.core.HolderLookup.Provider registries) {
        com.tacz.guns.api.item.builder.GunItemBuilder builder =
                com.tacz.guns.api.item.builder.GunItemBuilder.create()
                        .setId(SMOKE_GUN)
                        .setAmmoCount(30);
        if (VISUALS) {
            builder.putAttachment(com.tacz.guns.api.item.attachment.AttachmentType.SCOPE,
                    ResourceLocation.parse("tacz:scope_acog_ta31"));
        }
        return builder.build(registries);
    }

    /**
     * Requires a declared PolyMesh method whose name contains taczt$ before checking the output.
     */
    private static void meshParity() throws ReflectiveOperationException {
        Class<?> meshType = Class.forName("com.example.taczmeshloader.core.PolyMesh");
        boolean mixed = java.util.Arrays.stream(meshType.getDeclaredMethods())
                .anyMatch(m -> m.getName().contains("taczt$"));
        if (!mixed) {
            throw new IllegalStateException("Mesh optimizer did not inject");
        }
        // The fixture is one three-point poly with a single normal and normalized UVs. Four
        // vertices are expected back, matched by index to the baked arrays.
        JsonObject json = JsonParser.parseString("{\"positions\":[[0,0,0],[16,4,0],[0,16,8]],"
                + "\"normals\":[[0,0,1]],\"uvs\":[[0,0],[1,0],[0,1]],"
                + "\"normalized_uvs\":true,\"polys\":[[[0,0,0],[1,0,1],[2,0,2]]]}").getAsJsonObject();
        Object mesh = meshType.getConstructor(JsonObject.class, float.class, float.class,
                float[].class).newInstance(json, 16.0F, 16.0F, new float[]{0.0F, 0.0F, 0.0F});
        // Baked per-vertex arrays are read in this order: position, normal, then UV. data[i]
        // follows the same order.
        String[] names = {"bakedX", "bakedY", "bakedZ", "bakedNX", "bakedNY", "bakedNZ",
                "bakedU", "bakedV"};
        float[][] data = new float[8][];
        for (int i = 0; i < names.length; i++) {
            Field f = meshType.getDeclaredField(names[i]);
            f.setAccessible(true);
            data[i] = (float[]) f.get(mesh);
        }
        Method method = meshType.getMethod("compileConsumer", PoseStack.Pose.class,
                VertexConsumer.class, int.class, int.class, float.class, float.class,
                float.class, float.class);

        // Compare the compiled output with reference transforms over 32 translated, rotated
        // and unevenly scaled poses.
        for (int sample = 0; sample < 32; sample++) {
            PoseStack pose = new PoseStack();
            pose.translate(0.25, -0.70, 0.30);
            pose.mulPose(new Quaternionf().rotateXYZ(0.10F * sample, 0.2F, 0.4F));
            pose.scale(1.0F + sample * 0.03F, 0.7F, 1.4F);
            java.util.List<Object[]> vertices = new java.util.ArrayList<>();
            // The proxy records every 11-argument call as one vertex, in argument order: position
            // 0–2, color 3, UV 4–5, the two ints 6–7, normal 8–10. Non-void methods return the
            // proxy so that chained calls keep working.
            VertexConsumer collector = (VertexConsumer) java.lang.reflect.Proxy.newProxyInstance(
                    meshType.getClassLoader(), new Class<?>[]{VertexConsumer.class},
                    (proxy, m, args) -> {
                        if (args != null && args.length == 11) {
                            vertices.add(args.clone());
                        }
                        return m.getReturnType() == Void.TYPE ? null : proxy;
                    });
            method.invoke(mesh, pose.last(), collector, 0x00f000f0, 0x000a0000,
                    0.2F, 0.5F, 0.7F, 0.0F);
            if (vertices.size() != 4) {
                throw new IllegalStateException("Missing mesh vertices");
            }
            for (int i = 0; i < 4; i++) {
                Vector3f p = pose.last().pose().transformPosition(
                        data[0][i], data[1][i], data[2][i], new Vector3f());
                // The expected normal is the negated baked normal passed through the pose's normal
                // transform.
                Vector3f n = pose.last().transformNormal(-data[3][i], -data[4][i], -data[5][i],
                        new Vector3f());
                Object[] v = vertices.get(i);
                float[] actual = {(Float) v[0], (Float) v[1], (Float) v[2],
                        (Float) v[4], (Float) v[5], (Float) v[8], (Float) v[9], (Float) v[10]};
                float[] expected = {p.x, p.y, p.z, data[6][i], data[7][i], n.x, n.y, n.z};
                for (int j = 0; j < 8; j++) {
                    // Each of the eight compared floats must be within 0.00001 of the expected
                    // value.
                    if (Math.abs(actual[j] - expected[j]) > 0.00001F) {
                        throw new IllegalStateException("Mesh parity mismatch");
                    }
                }
                // The packed color must equal this fixed value, and the two int arguments must
                // come back unchanged in the swapped slots: the second int at index 6 and the
                // first at index 7.
                if ((int) v[3] != 0x00337fb2
                        || (int) v[6] != 0x000a0000 || (int) v[7] != 0x00f000f0) {
                    throw new IllegalStateException("Mesh attributes changed");
                }
            }
        }
        // 32 poses times 4 vertices gives the 128 vertices logged.
        TacztForge.logBenchmark("MESH_PARITY_PASS transformedFixtures=32 vertices=128 stencilAlpha=0");
    }
}

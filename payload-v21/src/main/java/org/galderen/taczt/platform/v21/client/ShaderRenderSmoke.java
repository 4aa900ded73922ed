/*
 * Runs a timed self-check of the gun renderer under a shaderpack. It is enabled by a system
 * property and called once per frame. On the first frame with a world, it requires an active pack
 * using default shader sources, gives the player a scoped gun on both client and integrated
 * server, forces GPU mode and records baseline counters. Elapsed time then selects four-second
 * phases: phase 1 aims, phase 2 sways the camera, phase 3 reloads. Phase 4 checks that GPU
 * captures, state checks and aiming all happened, takes screenshots, logs the result and shuts the
 * client down. All state is static, so the run happens once per process.
 */
package org.galderen.taczt.platform.v21.client;

import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;
import com.tacz.guns.compat.iris.IrisCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.TacztForge;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.v21.client.gpu.GunGpuBackend;
import org.galderen.taczt.platform.v21.client.gpu.IrisDirectSource;

public final class ShaderRenderSmoke {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke.shader");
    private static long started, captures, checks;
    private static int phase = -1, aimingFrames;
    private static float yaw;
    private static boolean stopped;

    private ShaderRenderSmoke() {}

    public static void frame() {
        if (!ENABLED || stopped) return;
        Minecraft mc = Minecraft.getInstance();
        // Waits until a world and player exist and no loading overlay is shown.
        if (mc.level == null || mc.player == null || mc.getOverlay() != null) return;

        // A zero start time marks that the one-time setup hasn't run yet.
        if (started == 0L) {
            if (!IrisCompat.isUsingRenderPack()) {
                throw new IllegalStateException("Shader smoke requires an active shaderpack");
            }
            if (IrisDirectSource.enabled()) {
                throw new IllegalStateException("Shader smoke must use the default shader sources");
            }
            mc.setScreen(null);
            mc.player.getInventory().setItem(0, gun(mc));
            mc.player.getInventory().selected = 0;
            var server = mc.getSingleplayerServer();
            var id = mc.player.getUUID();
            // The same gun is placed on the integrated server's player on the server thread, so
            // server and client inventories agree and the change is broadcast. With no integrated
            // server only the client copy changes.
            if (server != null) {
                server.execute(() -> {
                    var player = server.getPlayerList().getPlayer(id);
                    if (player != null) {
                        player.getInventory().setItem(0, gun(mc));
                        player.getInventory().selected = 0;
                        player.inventoryMenu.broadcastChanges();
                    }
                });
            }
            GpuGunRenderer.use(GpuGunRenderer.Mode.GPU);
            // Baselines, so the final check counts only draws and state checks made during the
            // run.
            captures = GpuGunRenderer.captures;
            checks = GunGpuBackend.stateChecks;
            yaw = mc.player.getYRot();
            started = System.nanoTime();
            TacztForge.logBenchmark("SHADER_SMOKE_START gpu=GPU sourcePatch=false");
        }

        // Each phase lasts four seconds
        int next = (int)((System.nanoTime() - started) / 4_000_000_000L);
        var operator = IClientPlayerGunOperator.fromLocalPlayer(mc.player);
        // Runs once per phase change rather than every frame; for example, 9 seconds elapsed gives
        // phase 2.
        if (next != phase) {
            // phase still holds the previous value here, so the scope screenshot is taken on
            // leaving phase 1 while its aim is still held.
            if (phase == 1) {
                Screenshot.grab(mc.gameDirectory, "taczt-shader-scope.png", mc.getMainRenderTarget(),
                        screenshot -> TacztForge.logBenchmark("SHADER_SMOKE_SCREENSHOT " + screenshot.getString()));
            }
            phase = next;
            // Aiming is true only during phase 1 and is released on every other phase change.
            AimKey.AIM_KEY_2.setDown(phase == 1);
            operator.aim(phase == 1);
            if (phase == 3) operator.reload();
            TacztForge.logBenchmark("SHADER_SMOKE_PHASE " + phase);
        }
        // Counted across all phases; at least one frame above 0.9 aiming progress is needed to
        // pass.
        if (operator.getClientAimingProgress(1) > 0.9F) aimingFrames++;
        if (phase == 2) {
            double seconds = (System.nanoTime() - started) / 1_000_000_000.0;
            // Yaw swings 45 degrees either side of the starting yaw (period about 3.14 s), and
            // pitch swings 10 degrees (period about 6.28 s).
            mc.player.setYRot(yaw + (float)Math.sin(seconds * 2.0) * 45.0F);
            mc.player.setXRot((float)Math.sin(seconds) * 10.0F);
        }
        // Phases 0 to 3 fill the first 16 seconds; any phase of 4 or more runs the final check.
        if (phase < 4) return;

        if (GpuGunRenderer.captures <= captures || GunGpuBackend.stateChecks <= checks || aimingFrames == 0) {
            throw new IllegalStateException("Shader smoke missed GPU draws, state checks or aiming: "
                    + GpuGunRenderer.diagnostics());
        }
        Screenshot.grab(mc.gameDirectory, "taczt-shader-held.png", mc.getMainRenderTarget(),
                screenshot -> TacztForge.logBenchmark("SHADER_SMOKE_SCREENSHOT " + screenshot.getString()));
        TacztForge.logBenchmark("SHADER_SMOKE_PASS captures=" + (GpuGunRenderer.captures - captures)
                + " stateChecks=" + (GunGpuBackend.stateChecks - checks)
                + " aimingFrames=" + aimingFrames + " " + GpuGunRenderer.diagnostics());
        // Set first, so later frames return immediately during shutdown.
        stopped = true;
        AimKey.AIM_KEY_2.setDown(false);
        operator.aim(false);
        var server = mc.getSingleplayerServer();
        if (server != null) {
            server.halt(false);
        }
        mc.disconnect(new TitleScreen());
        mc.stop();
    }

    private static ItemStack gun(Minecraft mc) {
        // An M4A1 with zero ammo and an ACOG scope, built with the current level's registry
        // access.
        return GunItemBuilder.create()
                .setId(ResourceLocation.parse("tacz:m4a1"))
                .setAmmoCount(0)
                .putAttachment(AttachmentType.SCOPE, ResourceLocation.parse("tacz:scope_acog_ta31"))
                .build(mc.level.registryAccess());
    }
}

/*
 * Runs once per rendered frame when the taczt.smoke.shader property is set, as an automated check
 * that the GPU gun renderer draws under an active shaderpack. The first call with a world and
 * player present and a null method_18506 result arms the test. It puts a scoped gun in hotbar slot
 * 0 on the client and, through the integrated server if there is one, on the server-side player.
 * It also forces GPU mode and records baseline counters. Later calls advance a time-based phase
 * machine, and the verify phase compares the counters against the baselines. It throws on failure;
 * otherwise it logs, takes a screenshot and sets stopped so later calls return at once.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;
import com.tacz.guns.compat.iris.IrisCompat;

import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3222;
import net.minecraft.class_442;

import org.galderen.taczt.platform.fabric.v21.TacztForge;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GunGpuBackend;
import org.galderen.taczt.platform.fabric.v21.client.gpu.IrisDirectSource;

/** Drives the GPU gun renderer through aim, sway and reload phases while a shaderpack is active. */
public final class ShaderRenderSmoke {
    /**
     * Read once at class load, so the property must be set before the game starts.
     */
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke.shader");
    private static long started, captures, checks;
    private static int phase = -1, aimingFrames;
    private static float yaw;
    private static boolean stopped;

    private ShaderRenderSmoke() {}

    public static void frame() {
        if (!ENABLED || stopped) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_18506() != null) return;
        if (started == 0L) {
            if (!IrisCompat.isUsingRenderPack()) throw new IllegalStateException("Shader smoke requires an active shaderpack");
            if (IrisDirectSource.enabled()) throw new IllegalStateException(
                "Shader smoke must use the default shader sources");
            mc.method_1507(null);
            mc.field_1724.method_31548().method_5447(0, gun(mc));
            mc.field_1724.method_31548().field_7545 = 0;
            class_1132 server = mc.method_1576();
            UUID id = mc.field_1724.method_5667();
            // The server copy runs on the server's own thread and looks the player up by UUID, so
            // a player not yet present there is skipped rather than causing a failure.
            if (server != null) server.execute(() -> {
                class_3222 target = server.method_3760().method_14602(id);
                if (target == null) return;
                target.method_31548().method_5447(0, gun(mc));
                target.method_31548().field_7545 = 0;
                target.field_7498.method_7623();
            });
            GpuGunRenderer.use(GpuGunRenderer.Mode.GPU);
            // These baselines feed the pass check: the verify phase requires both counters to have
            // grown past them.
            captures = GpuGunRenderer.captures;
            checks = GunGpuBackend.stateChecks;
            yaw = mc.field_1724.method_36454();
            started = System.nanoTime();
            TacztForge.logBenchmark("SHADER_SMOKE_START gpu=GPU sourcePatch=false");
        }
        // Each phase lasts four seconds: 0 idle, 1 aim, 2 sway, 3 reload, 4 verify.
        int next = (int) ((System.nanoTime() - started) / 4_000_000_000L);
        IClientPlayerGunOperator operator = IClientPlayerGunOperator.fromLocalPlayer(mc.field_1724);
        if (next != phase) {
            // The scoped screenshot is taken on the first frame after phase 1 ends, when aiming
            // has had the full four seconds.
            if (phase == 1) class_318.method_22690(mc.field_1697, "taczt-shader-scope.png", mc.method_1522(),
                message -> TacztForge.logBenchmark("SHADER_SMOKE_SCREENSHOT " + message.getString()));
            phase = next;
            // The aim key and the operator's aim are held only during phase 1 and released on
            // every later phase change.
            AimKey.AIM_KEY.method_23481(phase == 1);
            operator.aim(phase == 1);
            if (phase == 3) operator.reload();
            TacztForge.logBenchmark("SHADER_SMOKE_PHASE " + phase);
        }
        // Counted in every phase, not only phase 1; the pass check needs just one such frame.
        if (operator.getClientAimingProgress(1.0F) > 0.90F) aimingFrames++;
        if (phase == 2) {
            double seconds = (System.nanoTime() - started) / 1_000_000_000.0D;
            // Yaw swings ±45 degrees around the starting yaw at 2 rad/s, and pitch swings ±10
            // degrees at 1 rad/s; at t = π/4 s the yaw offset is sin(π/2) * 45 = 45.
            mc.field_1724.method_36456(yaw + (float) Math.sin(seconds * 2.0D) * 45.0F);
            mc.field_1724.method_36457((float) Math.sin(seconds) * 10.0F);
        }
        if (phase < 4) return;
        if (GpuGunRenderer.captures <= captures || GunGpuBackend.stateChecks <= checks || aimingFrames == 0) {
            throw new IllegalStateException("Shader smoke missed GPU draws, state checks or aiming: " + GpuGunRenderer.diagnostics());
        }
        class_318.method_22690(mc.field_1697, "taczt-shader-held.png", mc.method_1522(),
            message -> TacztForge.logBenchmark("SHADER_SMOKE_SCREENSHOT " + message.getString()));
        TacztForge.logBenchmark("SHADER_SMOKE_PASS captures="
            + (GpuGunRenderer.captures - captures) + " stateChecks="
            + (GunGpuBackend.stateChecks - checks) + " aimingFrames=" + aimingFrames
            + " " + GpuGunRenderer.diagnostics());
        // Set before the shutdown steps, so no later frame repeats the verification.
        stopped = true;
        AimKey.AIM_KEY.method_23481(false);
        operator.aim(false);
        class_1132 server = mc.method_1576();
        if (server != null) server.method_3747(false);
        mc.method_56134(new class_442());
        mc.method_1592();
    }

    private static class_1799 gun(class_310 mc) {
        return GunItemBuilder.create().setId(class_2960.method_60654("tacz:m4a1")).setAmmoCount(0)
            .putAttachment(AttachmentType.SCOPE, class_2960.method_60654("tacz:scope_acog_ta31"))
            .build(mc.field_1687.method_30349());
    }
}

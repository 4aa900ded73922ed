/*
 * Runs a timed, self-checking scenario each client frame when the taczt.smoke.shader system
 * property is true. The first usable frame checks that a shaderpack is active with default shader
 * sources. It then puts a scoped gun in hotbar slot 0 on both the client and the integrated
 * server, switches the gun renderer to GPU mode and records baseline counters. Later frames step
 * through four-second phases that aim, sway the view and reload. The last phase compares the
 * counters against the baselines, takes screenshots, logs a pass line and leaves the world. Failed
 * checks throw IllegalStateException.
 */
package org.galderen.taczt.platform.forge.client;

import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.forge.client.gpu.GunGpuBackend;
import org.galderen.taczt.platform.forge.client.gpu.IrisDirectSource;

public final class ShaderRenderSmoke
{
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke.shader");

    private static long started;
    private static long captures;
    private static long checks;
    /**
     * Starting at -1 makes the first computed phase 0 count as a change, so it is logged like the
     * others.
     */
    private static int phase = -1;
    private static int aimingFrames;
    private static float yaw;
    private static boolean stopped;

    private ShaderRenderSmoke() {}

    public static void frame()
    {
        if (!ENABLED || stopped)
        {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Frames without a level or player, or while m_91265_ returns a value, do nothing; the
        // phase clock keeps running on wall time meanwhile.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91265_() != null)
        {
            return;
        }

        // A zero start time doubles as the setup-not-done flag, so setup runs once.
        if (started == 0L)
        {
            if (!OculusCompat.isUsingRenderPack())
            {
                throw new IllegalStateException("Shader smoke requires an active shaderpack");
            }
            if (IrisDirectSource.enabled())
            {
                throw new IllegalStateException("Shader smoke must use the default shader sources");
            }
            mc.m_91152_(null);
            mc.f_91074_.m_150109_().m_6836_(0, gun(mc));
            mc.f_91074_.m_150109_().f_35977_ = 0;
            IntegratedServer server = mc.m_91092_();
            UUID id = mc.f_91074_.m_20148_();
            // The server player is looked up by UUID on the server's own task queue and given the
            // same stack, so the server-side inventory matches the client copy.
            if (server != null)
            {
                server.execute(() ->
                {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    if (player != null)
                    {
                        player.m_150109_().m_6836_(0, gun(mc));
                        player.m_150109_().f_35977_ = 0;
                        player.f_36095_.m_38946_();
                    }
                });
            }
            GpuGunRenderer.use(GpuGunRenderer.Mode.GPU);
            // Baselines are taken after switching to GPU mode; verification requires both counters
            // to have grown past them.
            captures = GpuGunRenderer.captures;
            checks = GunGpuBackend.stateChecks;
            yaw = mc.f_91074_.m_146908_();
            started = System.nanoTime();
            TacztForge.logBenchmark("SHADER_SMOKE_START gpu=GPU sourcePatch=false");
        }

        // Each phase lasts four seconds: idle, aim, look around, reload, then verify.
        int next = (int) ((System.nanoTime() - started) / 4_000_000_000L);
        IClientPlayerGunOperator operator = IClientPlayerGunOperator.fromLocalPlayer(mc.f_91074_);
        // Actions fire once per transition; for example, 5.2 s after start gives next = 1, so
        // aiming turns on. Leaving phase 1 first saves the scope screenshot while still aimed.
        if (next != phase)
        {
            if (phase == 1)
            {
                Screenshot.m_92295_(mc.f_91069_, "taczt-shader-scope.png", mc.m_91385_(),
                        message -> TacztForge.logBenchmark("SHADER_SMOKE_SCREENSHOT " + message.getString()));
            }
            phase = next;
            // Aiming is held only during phase 1; every other phase releases it.
            AimKey.AIM_KEY_2.m_7249_(phase == 1);
            operator.aim(phase == 1);
            if (phase == 3)
            {
                operator.reload();
            }
            TacztForge.logBenchmark("SHADER_SMOKE_PHASE " + phase);
        }

        // Frames with aim progress above 0.9 are counted in any phase; at least one is required to
        // pass.
        if (operator.getClientAimingProgress(1.0F) > 0.9F)
        {
            aimingFrames++;
        }
        if (phase == 2)
        {
            double seconds = (System.nanoTime() - started) / 1_000_000_000.0D;
            // Sways yaw up to 45 degrees either side of the starting yaw, with a period of about
            // 3.14 s, and pitch up to 10 degrees, with a period of about 6.28 s.
            mc.f_91074_.m_146922_(yaw + (float) Math.sin(seconds * 2.0D) * 45.0F);
            mc.f_91074_.m_146926_((float) Math.sin(seconds) * 10.0F);
        }
        // Phases 0 to 3 cover the first 16 seconds; verification runs on the first frame that
        // reaches phase 4 or later.
        if (phase < 4)
        {
            return;
        }

        if (GpuGunRenderer.captures <= captures
                || GunGpuBackend.stateChecks <= checks
                || aimingFrames == 0)
        {
            throw new IllegalStateException("Shader smoke missed GPU draws, state checks or aiming: "
                    + GpuGunRenderer.diagnostics());
        }

        Screenshot.m_92295_(mc.f_91069_, "taczt-shader-held.png", mc.m_91385_(),
                message -> TacztForge.logBenchmark("SHADER_SMOKE_SCREENSHOT " + message.getString()));
        TacztForge.logBenchmark("SHADER_SMOKE_PASS captures=" + (GpuGunRenderer.captures - captures)
                + " stateChecks=" + (GunGpuBackend.stateChecks - checks)
                + " aimingFrames=" + aimingFrames
                + " " + GpuGunRenderer.diagnostics());
        // Setting stopped makes every later frame return at the first check.
        stopped = true;
        AimKey.AIM_KEY_2.m_7249_(false);
        operator.aim(false);
        IntegratedServer server = mc.m_91092_();
        if (server != null)
        {
            server.m_7570_(false);
        }
        mc.m_91320_(new TitleScreen());
        mc.m_91395_();
    }

    private static ItemStack gun(Minecraft mc)
    {
        return GunItemBuilder.create()
                .setId(new ResourceLocation("tacz:m4a1"))
                .setAmmoCount(0)
                .putAttachment(AttachmentType.SCOPE, new ResourceLocation("tacz:scope_acog_ta31"))
                .build();
    }
}

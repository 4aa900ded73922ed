/*
 * Drives an automated first-person rendering benchmark as a static state machine that works
 * through a list of runs, each pairing a gun, a scenario, a repeat index, a renderer backend and a
 * scope-geometry flag. render(phase) builds the run list and locks the window to an exact
 * fullscreen mode on its first eligible call, then uses the START phase to wait for the loadout,
 * warm up and begin a capture, and the other phase to end frames until TacztClientBenchmark yields
 * a summary. next() advances to the following run, switches the backend and sets up the world and
 * the held gun on the integrated server thread, flipping ready when done. tick() feeds scenario
 * input (aim, walk, fire, reload, underbarrel) and counts what actually happened. export() writes
 * one JSON file per run with counter deltas and a validity verdict.
 */
package org.galderen.taczt.platform.forge.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.client.input.AimKey;
import com.tacz.guns.client.input.ShootKey;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.forge.client.gpu.GpuParityProbe;
import org.galderen.taczt.platform.forge.client.gpu.IrisDepthSync;
import org.galderen.taczt.platform.forge.client.gpu.IrisDirectSource;
import org.galderen.taczt.platform.forge.client.gpu.IrisGpuBridge;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;

/**
 * Every field is static and complete is never cleared, so one process runs the probe sequence
 * once; after complete is set, render and tick return immediately.
 */
final class FirstPersonProbe {
    /**
     * IDLE adds no input, WALK holds a movement key and sways the view, ADS aims with a scope
     * attached, RELOAD starts with an empty gun, ARCANA swaps to a fixed gun and toggles its
     * underbarrel, FIRE shoots periodically, and GUI keeps an inventory screen open; GUI is absent
     * from the default scenario list.
     */
    private enum Scenario { IDLE, WALK, ADS, RELOAD, ARCANA, FIRE, GUI }
    /**
     * repeat only affects the backend order and the scope-flag order when runs are built;
     * scopeGeometry is handed to GpuGunRenderer.scopeGeometry by next().
     */
    private record Run(String gun, Scenario scenario, GpuGunRenderer.Mode backend, int repeat, boolean scopeGeometry) {}

    /**
     * Filled once during setup; run indexes into it, and that index also names each exported file.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Fixed when the class loads, so every run in this process writes into the same output folder.
     */
    private static final String STAMP = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    private static boolean setup;
    private static boolean capturing;
    private static boolean complete;
    /**
     * Written inside the server-thread lambda in next() and read by render and tick on the client,
     * hence volatile.
     */
    private static volatile boolean ready;
    /**
     * Stays -1 until setup calls next(), which raises it to 0 for the first run.
     */
    private static int run = -1;
    private static int tick;
    private static int actions;
    /**
     * Zero means warm-up has not started; it becomes now plus 8 seconds on the first frame the
     * expected gun is held.
     */
    private static long warmUntil;
    /**
     * Deadline 60 seconds after next() or after a resource reload finishes; the whole wait before
     * capture, warm-up and parity check included, must fit inside it.
     */
    private static long timeout;
    private static long cpuStart;
    /**
     * before and the four fields after it snapshot renderer counters at capture start so export
     * can report per-run differences.
     */
    private static String before;
    private static long capturesBefore;
    private static long fallbacksBefore;
    private static long modelsBefore;
    private static long directBefore;
    private static int shots;
    private static int reloadTicks;
    private static int aimTicks;
    private static int underbarrelChanges;
    private static boolean underbarrel;
    private static String expectedGun;
    private static boolean parityChecked;
    /**
     * Non-null only while a resource reload requested by next() is pending; render waits for it
     * before doing anything else.
     */
    private static CompletableFuture<Void> resourceReload;
    private static int completedReloads;
    /**
     * Both the chosen video mode and the framebuffer checked before capture must match WIDTH x
     * HEIGHT exactly.
     */
    private static final int WIDTH = Integer.getInteger("taczt.benchmark.width", 1920);
    private static final int HEIGHT = Integer.getInteger("taczt.benchmark.height", 1080);
    private static GLDebugMessageCallback debugCallback;

    static void render(TickEvent.Phase phase) {
        Minecraft mc = Minecraft.m_91087_();
        // m_91092_ must be non-null because next() schedules its setup work on that value as the
        // IntegratedServer.
        if (complete || mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        if (!setup) {
            setup = true;
            // The debug hook is installed only when the glStacks property is set and the context
            // reports OpenGL 4.3 support.
            if (Boolean.getBoolean("taczt.benchmark.glStacks") && GL.getCapabilities().OpenGL43) {
                // Chain onto any existing debug callback and print stacks for GL errors
                long pointer = GL43.glGetPointer(0x8244);
                // createSafe returns null for a zero pointer, which is why the callback below
                // checks previous before forwarding.
                GLDebugMessageCallback previous = GLDebugMessageCallback.createSafe(pointer);
                // Kept in a static field so the callback object stays reachable while GL can still
                // call it.
                debugCallback = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
                    if (type == 0x824C) new IllegalStateException("Probe GL error: " + GLDebugMessageCallback.getMessage(length, message)).printStackTrace();
                    if (previous != null) previous.invoke(source, type, id, severity, length, message, user);
                });
                GL11.glEnable(0x8242);
                GL43.glDebugMessageCallback(debugCallback, 0L);
            }
            // Clamped to 1..10 with a default of 5; for example 0 becomes 1 and 25 becomes 10.
            int repeats = Math.max(1, Math.min(10, Integer.getInteger("taczt.benchmark.repeats", 5)));
            // Names go through Mode.valueOf with no empty-entry filter, so an unknown name or a
            // trailing comma such as "OFF," throws IllegalArgumentException.
            GpuGunRenderer.Mode[] modes = Arrays.stream(System.getProperty("taczt.benchmark.backends", "OFF,GPU,DIRECT").split(",")).map(String::trim).map(GpuGunRenderer.Mode::valueOf).toArray(GpuGunRenderer.Mode[]::new);
            // Runs are ordered gun, then scenario, then repeat, then backend; the defaults give 1
            // x 6 x 5 x 3 = 90 runs, twice that when compareScope is set.
            for (String gun : System.getProperty("taczt.benchmark.guns", "tacz:m4a1").split(",")) {
                for (String scenario : System.getProperty("taczt.benchmark.scenarios", "IDLE,WALK,ADS,RELOAD,ARCANA,FIRE").split(","))
                    for (int repeat = 0; repeat < repeats; repeat++) for (int m = 0; m < modes.length; m++) {
                        // Backend order is reversed on odd repeats
                        GpuGunRenderer.Mode backend = modes[repeat % 2 == 0 ? m : modes.length - 1 - m];
                        // compareScope adds both scope settings for each backend: even repeats run
                        // false then true, odd repeats true then false; otherwise every run takes
                        // the scopeGpu property, default true.
                        if (Boolean.getBoolean("taczt.benchmark.compareScope")) {
                            RUNS.add(new Run(gun.trim(), Scenario.valueOf(scenario.trim()), backend, repeat, repeat % 2 != 0));
                            RUNS.add(new Run(gun.trim(), Scenario.valueOf(scenario.trim()), backend, repeat, repeat % 2 == 0));
                        } else RUNS.add(new Run(gun.trim(), Scenario.valueOf(scenario.trim()), backend, repeat, Boolean.parseBoolean(System.getProperty("taczt.render.scopeGpu", "true"))));
                    }
            }
            // Sets the client options to fixed values so every run renders under the same
            // settings.
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.f_91066_.m_231817_().m_231514_(false);
            mc.f_91066_.m_232035_().m_231514_(260);
            mc.f_91066_.m_231984_().m_231514_(6);
            mc.f_91066_.m_232001_().m_231514_(5);
            mc.f_91066_.m_232050_().m_231514_(CloudStatus.OFF);
            Window window = mc.m_91268_();
            Monitor monitor = window.m_85450_();
            VideoMode selectedMode = null;
            // Keeps a mode of exactly WIDTH x HEIGHT whose m_85341_ value lies closest to 60; for
            // example 59 beats 144, and on a tie the earlier mode stays because the comparison is
            // strict.
            if (monitor != null) for (int i = 0; i < monitor.m_84953_(); i++) {
                VideoMode candidate = monitor.m_84944_(i);
                if (candidate.m_85332_() == WIDTH && candidate.m_85335_() == HEIGHT
                        && (selectedMode == null || Math.abs(candidate.m_85341_() - 60) < Math.abs(selectedMode.m_85341_() - 60)))
                    selectedMode = candidate;
            }
            // A missing monitor also lands here, since selectedMode then stays null.
            if (selectedMode == null) throw new IllegalStateException("No exact fullscreen mode for " + WIDTH + "x" + HEIGHT);
            window.m_85405_(Optional.of(selectedMode));
            // m_85440_ is the state export records as fullscreen; the toggle is made only when it
            // is false, so a window already in fullscreen is not switched back.
            if (!window.m_85440_()) window.m_85438_();
            window.m_85437_();
            // Returns right after scheduling the first run, so loadout checks start on a later
            // call once the server task has had a chance to run.
            next();
            return;
        }
        if (phase == TickEvent.Phase.START) {
            if (!capturing) {
                // After a reload the warm-up restarts and the gun-arrival deadline is extended by
                // another 60 seconds.
                if (resourceReload != null) {
                    if (!resourceReload.isDone()) return;
                    // join rethrows when the reload failed, which stops the probe instead of
                    // measuring a half-loaded state.
                    resourceReload.join();
                    resourceReload = null;
                    completedReloads++;
                    warmUntil = 0L;
                    timeout = System.nanoTime() + 60_000_000_000L;
                    TacztForge.logBenchmark("FIRSTPERSON_RESOURCE_RELOAD_COMPLETE count=" + completedReloads
                            + " resources=" + GpuGunRenderer.resources());
                }
                if (System.nanoTime() > timeout) throw new IllegalStateException("Probe loadout did not arrive: " + expectedGun);
                ItemStack held = mc.f_91074_.m_21205_();
                // Waits for the server task to set ready and for the held stack's GunId tag to
                // match, since the item reaches the client some time after the server places it.
                if (!ready || !held.m_41784_().m_128461_("GunId").equals(expectedGun)) return;
                // Opened only when no screen is showing, so the inventory is not reopened every
                // frame.
                if (RUNS.get(run).scenario == Scenario.GUI && mc.f_91080_ == null) mc.m_91152_(new InventoryScreen(mc.f_91074_));
                if (warmUntil == 0L) warmUntil = System.nanoTime() + 8_000_000_000L;
                if (System.nanoTime() < warmUntil) return;
                // In AUTO mode the capture waits until the renderer has finished calibrating.
                if (GpuGunRenderer.mode() == GpuGunRenderer.Mode.AUTO && GpuGunRenderer.autoCalibrationPending())
                    return;
                // parityChecked is never reset, so the parity check runs once for the whole
                // sequence, then imposes a fresh 8-second warm-up before the first capture.
                if (!parityChecked) {
                    parityChecked = true;
                    IrisGpuBridge iris = IrisGpuBridge.activeBridge();
                    boolean irisLoaded = ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
                    // With optimizations enabled and no shader loader present, the direct path is
                    // verified; with an active Iris bridge and no native shader rendering, the
                    // bridge path is verified; a loader without a bridge only logs the skip; any
                    // other combination verifies nothing.
                    if (Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true")) && iris == null && !irisLoaded)
                        GpuParityProbe.verifyDirect();
                    else if (Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true")) && iris != null && !GpuGunRenderer.nativeShaderRendering())
                        GpuParityProbe.verify();
                    else if (irisLoaded && iris == null)
                        TacztForge.logBenchmark("DIRECT_PARITY_SKIPPED irisLayoutUnsupported; renderer will use the compatibility path");
                    warmUntil = System.nanoTime() + 8_000_000_000L;
                    return;
                }
                // A framebuffer size mismatch ends the whole probe without exporting this run.
                if (mc.m_91268_().m_85441_() != WIDTH || mc.m_91268_().m_85442_() != HEIGHT) {
                    complete = true;
                    TacztForge.logBenchmark("FIRSTPERSON_INVALID framebuffer=" + mc.m_91268_().m_85441_() + "x" + mc.m_91268_().m_85442_());
                    if (Boolean.getBoolean("taczt.benchmark.exit")) mc.execute(mc::m_91395_);
                    return;
                }
                // Counters are cleared right before capture, so anything tick() counted during
                // warm-up is discarded.
                actions = 0;
                tick = 0;
                underbarrelChanges = 0;
                aimTicks = 0;
                reloadTicks = 0;
                shots = 0;
                // Baseline for tick()'s underbarrel change detection.
                underbarrel = held.m_41784_().m_128469_("Extras").m_128471_("UsingUnderBarrel");
                // These coordinates and angles match the ones sent from the server in next(), just
                // above the layer placed at y 120.
                mc.f_91074_.m_6034_(0.5, 121.0, 0.5);
                mc.f_91074_.m_20256_(Vec3.f_82478_);
                mc.f_91074_.m_146922_(180.0F);
                mc.f_91074_.m_146926_(0.0F);
                before = GpuGunRenderer.diagnostics();
                capturesBefore = GpuGunRenderer.captures;
                fallbacksBefore = GpuGunRenderer.fallbacks;
                modelsBefore = GpuGunRenderer.modelCalls;
                directBefore = GpuGunRenderer.directDraws();
                // cpuStart is read only when the JVM supports per-thread CPU time.
                ThreadMXBean threads = ManagementFactory.getThreadMXBean();
                if (threads.isCurrentThreadCpuTimeSupported()) {
                    threads.setThreadCpuTimeEnabled(true);
                    cpuStart = threads.getCurrentThreadCpuTime();
                }
                // Once capturing is set, later START calls skip this block and only call
                // beginFrame.
                TacztClientBenchmark.start();
                capturing = true;
                TacztForge.logBenchmark("FIRSTPERSON_START " + RUNS.get(run) + " actualGun=" + expectedGun);
            }
            TacztClientBenchmark.beginFrame();
        } else if (capturing) {
            TacztClientBenchmark.endFrame();
            TacztClientBenchmark.Summary result = TacztClientBenchmark.consumeCompletedSummary();
            if (result != null) {
                export(result);
                capturing = false;
                next();
            }
        }
    }

    private static void next() {
        Minecraft mc = Minecraft.m_91087_();
        // Closes any screen left by a GUI run and releases the keys earlier scenarios may have
        // pressed, so input does not carry over into the next run.
        if (mc.f_91080_ != null) mc.m_91152_(null);
        AimKey.AIM_KEY_2.m_7249_(false);
        ShootKey.SHOOT_KEY.m_7249_(false);
        mc.f_91066_.f_92085_.m_7249_(false);
        // Past the last run the renderer is set back to AUTO and the game exits only if the exit
        // property is set.
        if (++run >= RUNS.size()) {
            complete = true;
            GpuGunRenderer.use(GpuGunRenderer.Mode.AUTO);
            TacztForge.logBenchmark("FIRSTPERSON_COMPLETE runs=" + run);
            if (Boolean.getBoolean("taczt.benchmark.exit")) mc.execute(mc::m_91395_);
            return;
        }
        Run next = RUNS.get(run);
        // ARCANA always uses the probe AK47 regardless of the configured gun, and any gun without
        // a client index aborts the probe.
        expectedGun = next.scenario == Scenario.ARCANA ? "tacztprobe:ak47" : next.gun;
        if (TimelessAPI.getClientGunIndex(new ResourceLocation(expectedGun)).isEmpty()) throw new IllegalStateException("Missing benchmark gun " + expectedGun);
        GpuGunRenderer.use(next.backend);
        GpuGunRenderer.scopeGeometry(next.scopeGeometry);
        // This option is true only for WALK runs.
        mc.f_91066_.m_231830_().m_231514_(next.scenario == Scenario.WALK);
        warmUntil = 0L;
        timeout = System.nanoTime() + 60_000_000_000L;
        // Cleared so render and tick wait until the server task below has rebuilt the loadout.
        ready = false;
        actions = 0;
        tick = 0;
        int reloadEvery = Math.max(0, Integer.getInteger("taczt.benchmark.resourceReloadEvery", 0));
        // Run 0 never reloads; with reloadEvery 4, reloads begin before runs 4, 8, 12 and so on.
        if (run > 0 && reloadEvery > 0 && run % reloadEvery == 0) {
            TacztForge.logBenchmark("FIRSTPERSON_RESOURCE_RELOAD_BEGIN resources=" + GpuGunRenderer.resources());
            resourceReload = mc.m_91391_();
        }
        IntegratedServer server = mc.m_91092_();
        // The uuid and gun id are copied into locals because the lambda runs later on the server
        // thread.
        UUID uuid = mc.f_91074_.m_20148_();
        String id = expectedGun;
        // Prepare a quiet, flat test area and hand the player the benchmark gun on the server thread
        server.execute(() -> {
            ServerLevel world = server.m_129783_();
            world.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
            world.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
            world.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
            world.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, server);
            world.m_8615_(6000L);
            world.m_8606_(1_000_000, 0, false, false);
            server.m_129827_(Difficulty.PEACEFUL, true);
            // Non-player entities are collected first and removed after the loop, so the iterated
            // collection is not changed while it is being walked.
            ArrayList<Entity> staleEntities = new ArrayList<>();
            for (Entity entity : world.m_8583_())
                if (!(entity instanceof Player)) staleEntities.add(entity);
            staleEntities.forEach(Entity::m_146870_);
            // Reads run on the server thread when the task runs; only the first run builds the 49
            // x 49 area from -24 to 24, a layer at y 120 with y 121 to 125 filled by a second
            // block.
            if (run == 0) for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) {
                world.m_7731_(new BlockPos(x, 120, z), Blocks.f_50069_.m_49966_(), 2);
                for (int y = 121; y <= 125; y++) world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
            }
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            // An unresolved player aborts the probe instead of leaving ready false until the
            // timeout fires.
            if (player == null) throw new IllegalStateException("Probe player missing");
            player.m_143403_(GameType.CREATIVE);
            // The inventory is cleared, the gun is put in slot 0, and slot 0 is selected, so the
            // held item is always the newly built gun.
            player.m_150109_().m_6211_();
            // RELOAD starts with 0 rounds and an empty barrel so a reload has work to do; every
            // other scenario gets 30 rounds with one chambered.
            GunItemBuilder builder = GunItemBuilder.create().setId(new ResourceLocation(id))
                    .setAmmoCount(next.scenario == Scenario.RELOAD ? 0 : 30)
                    .setAmmoInBarrel(next.scenario != Scenario.RELOAD)
                    .setFireMode(FireMode.SEMI);
            if (next.scenario == Scenario.ADS) builder.putAttachment(AttachmentType.SCOPE, new ResourceLocation("tacz:scope_acog_ta31"));
            ItemStack gun = builder.build();
            // Aborts the probe if the built stack tests true for m_41619_.
            if (gun.m_41619_()) throw new IllegalStateException("Cannot build " + id);
            player.m_150109_().m_6836_(0, gun);
            player.m_150109_().f_35977_ = 0;
            player.f_8906_.m_9774_(0.5, 121.0, 0.5, 180.0F, 0.0F);
            player.f_36095_.m_38946_();
            // Set last, after the stack is in place, so the volatile write publishes a finished
            // loadout to the client thread.
            ready = true;
        });
    }

    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Inputs are applied during warm-up as well, but action counts change only while
        // capturing.
        if (complete || run < 0 || !ready || mc.f_91074_ == null
                || !mc.f_91074_.m_21205_().m_41784_().m_128461_("GunId").equals(expectedGun)) return;
        Scenario scenario = RUNS.get(run).scenario;
        IClientPlayerGunOperator operator = IClientPlayerGunOperator.fromLocalPlayer(mc.f_91074_);
        tick++;
        // Aim is reasserted every tick, true only for ADS, so non-ADS runs never stay aimed.
        AimKey.AIM_KEY_2.m_7249_(scenario == Scenario.ADS);
        operator.aim(scenario == Scenario.ADS);
        if (scenario == Scenario.WALK) {
            mc.f_91066_.f_92085_.m_7249_(true);
            // Yaw swings 180 plus or minus 150 degrees with a period of about 180 ticks (2π /
            // 0.035); pitch swings plus or minus 12 degrees over about 233 ticks.
            mc.f_91074_.m_146922_(180F + (float) Math.sin(tick * 0.035) * 150F);
            mc.f_91074_.m_146926_((float) Math.sin(tick * 0.027) * 12F);
        }
        if (!capturing) return;
        // tick restarts at 0 when capture begins, so shots are tried on ticks 8, 16, 24 and so on;
        // shots counts only SUCCESS results while actions counts every attempt.
        if (scenario == Scenario.FIRE && tick % 8 == 0) {
            if (operator.shoot() == ShootResult.SUCCESS) shots++;
            operator.bolt();
            actions++;
        }
        // Reloads are requested on capture ticks 1, 101, 201 and so on.
        if (scenario == Scenario.RELOAD && tick % 100 == 1) {
            operator.reload();
            actions++;
        }
        // Underbarrel toggles are requested on capture ticks 1, 61, 121 and so on; the result is
        // observed separately below.
        if (scenario == Scenario.ARCANA && tick % 60 == 1) {
            switchUnderbarrel();
            actions++;
        }
        // Only ticks with aiming progress above 0.9 count as aimed.
        if (operator.getClientAimingProgress(1F) > 0.9F) aimTicks++;
        if (IGunOperator.fromLivingEntity(mc.f_91074_).getSynReloadState().getStateType().isReloading()) reloadTicks++;
        // A change counts whenever the stack's UsingUnderBarrel flag differs from the last value
        // seen, whatever caused the switch.
        boolean active = mc.f_91074_.m_21205_().m_41784_().m_128469_("Extras").m_128471_("UsingUnderBarrel");
        if (active != underbarrel) {
            underbarrelChanges++;
            underbarrel = active;
        }
    }

    /**
     * Finds the mapping by its description name and posts a press (action 1) then a release
     * (action 0) for its key code on the Forge event bus; with no such mapping the probe aborts.
     */
    private static void switchUnderbarrel() {
        for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (key.m_90860_().equals("key.taczexpands.switch_under_barrel.desc")) {
                int code = key.getKey().m_84873_();
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, 0));
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, 0));
                return;
            }
        }
        throw new IllegalStateException("Arcana underbarrel key was not registered");
    }

    private static void export(TacztClientBenchmark.Summary result) {
        Minecraft mc = Minecraft.m_91087_();
        // A LinkedHashMap keeps the JSON fields in insertion order.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("run", RUNS.get(run));
        data.put("actualGun", expectedGun);
        data.put("renderTick", result);
        data.put("firstPersonCpu", GunRenderProfiler.snapshotFirstPersonAndReset());
        data.put("animationCpu", GunRenderProfiler.snapshotAnimationAndReset());
        data.put("rootTransformCpu", GunRenderProfiler.snapshotTransformAndReset());
        data.put("geometryCpu", GunRenderProfiler.snapshotModelGeometryAndReset());
        data.put("delegatesCpu", GunRenderProfiler.snapshotModelDelegatesAndReset());
        data.put("attachmentCpu", GunRenderProfiler.snapshotAttachmentModelAndReset());
        data.put("clientWorkCpu", ClientWorkProfiler.snapshotAndReset());
        data.put("wholeFrame", WholeFrameMetrics.report());
        data.put("actionsRequested", actions);
        data.put("frameMetrics", WholeFrameMetrics.snapshot());
        data.put("frameGpu", WholeFrameGpuTimers.snapshot());
        data.put("renderPasses", RenderPassProfiler.snapshot());
        data.put("vsync", mc.f_91066_.m_231817_().m_231551_());
        data.put("framerateLimit", mc.f_91066_.m_232035_().m_231551_());
        data.put("fullscreen", mc.m_91268_().m_85440_());
        data.put("refreshRate", mc.m_91268_().m_85377_());
        data.put("runtimeActivity", WholeFrameMetrics.runtimeActivity());
        data.put("gpuResources", GpuGunRenderer.resources());
        data.put("completedResourceReloads", completedReloads);
        data.put("animationCursor", Boolean.parseBoolean(System.getProperty("taczt.animation.cursor", "true")));
        data.put("shaderLoader", ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris"));
        // The reflective shader-pack check runs only when the oculus mod id is loaded, and any
        // reflection failure aborts the probe.
        if (ModList.get().isLoaded("oculus")) try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            data.put("shaderPackActive", api.getMethod("isShaderPackInUse").invoke(api.getMethod("getInstance").invoke(null)));
            data.put("irisDepthSynchronizations", IrisDepthSync.synchronizations);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot verify active shader pack", failure);
        }
        data.put("cpuProfiling", Boolean.getBoolean("taczt.profile.render"));
        // These four values are differences from the snapshots taken at capture start.
        data.put("gpuCaptures", GpuGunRenderer.captures - capturesBefore);
        data.put("fallbacks", GpuGunRenderer.fallbacks - fallbacksBefore);
        data.put("modelCalls", GpuGunRenderer.modelCalls - modelsBefore);
        data.put("directDraws", GpuGunRenderer.directDraws() - directBefore);
        data.put("successfulShots", shots);
        data.put("reloadTicks", reloadTicks);
        data.put("aimTicks", aimTicks);
        data.put("underbarrelChanges", underbarrelChanges);
        // visible also needs f_92062_ to be false, which setup forced.
        boolean visible = !mc.f_91066_.f_92062_ && mc.f_91066_.m_92176_().m_90612_();
        // IDLE, WALK and GUI runs need no observed action.
        boolean actionSeen = switch (RUNS.get(run).scenario) {
            case FIRE -> shots > 0;
            case RELOAD -> reloadTicks > 0;
            case ADS -> aimTicks > 0;
            case ARCANA -> underbarrelChanges > 0;
            default -> true;
        };
        GpuGunRenderer.Mode selected = RUNS.get(run).backend;
        // OFF and AUTO pass without evidence, other backends need new captures, and DIRECT instead
        // needs new direct draws; for example, a DIRECT run that only added captures fails.
        boolean backendSeen = selected == GpuGunRenderer.Mode.OFF || selected == GpuGunRenderer.Mode.AUTO
                || GpuGunRenderer.captures > capturesBefore;
        if (selected == GpuGunRenderer.Mode.DIRECT) backendSeen = GpuGunRenderer.directDraws() > directBefore;
        // Invalid runs are still written, marked valid false.
        boolean valid = visible && actionSeen && GpuGunRenderer.modelCalls > modelsBefore && backendSeen;
        data.put("valid", valid);
        if (!valid) TacztForge.logBenchmark("FIRSTPERSON_INVALID no held-gun rendering observed for " + RUNS.get(run));
        data.put("before", before);
        data.put("after", GpuGunRenderer.diagnostics());
        data.put("gpu", GL11.glGetString(GL11.GL_RENDERER));
        data.put("driver", GL11.glGetString(GL11.GL_VERSION));
        data.put("width", mc.m_91268_().m_85441_());
        data.put("height", mc.m_91268_().m_85442_());
        int otherEntities = 0;
        for (Entity entity : mc.f_91073_.m_104735_()) if (entity != mc.f_91074_) otherEntities++;
        data.put("otherRenderedEntities", otherEntities);
        data.put("gpuProfiling", Boolean.getBoolean("taczt.profile.gpu"));
        data.put("cachedBones", System.getProperty("taczt.render.cachedBones", "true"));
        data.put("irisDirect", IrisDirectSource.enabled());
        data.put("scopeGpu", RUNS.get(run).scopeGeometry);
        data.put("optimizationsEnabled", Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true")));
        data.put("baselineKind", Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true")) ? "TACZ_ACCEL" : "STOCK_TACZ_MEASUREMENT_HOOKS_ONLY");
        data.put("shaderGuiGpu", Boolean.getBoolean("taczt.render.shaderGuiGpu"));
        data.put("shaderSmallScopeGpu", Boolean.parseBoolean(System.getProperty("taczt.render.shaderSmallScopeGpu", "true")));
        data.put("irisVanillaDirect", Boolean.parseBoolean(System.getProperty("taczt.render.irisVanillaDirect", "true")));
        try {
            // Files go under logs/taczt-firstperson/STAMP; the index is zero-padded to three
            // digits, so run 7 becomes 007.json and run 1000 becomes 1000.json.
            Path folder = mc.f_91069_.toPath().resolve("logs/taczt-firstperson/" + STAMP);
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(String.format(Locale.ROOT, "%03d.json", run)), new GsonBuilder().setPrettyPrinting().create().toJson(data));
            if (Boolean.getBoolean("taczt.benchmark.screenshots"))
                Screenshot.m_92295_(mc.f_91069_, String.format(Locale.ROOT, "firstperson-%s-%03d.png", STAMP, run), mc.m_91385_(), ignored -> {});
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot export first-person capture", failure);
        }
        TacztForge.logBenchmark("FIRSTPERSON_RESULT " + RUNS.get(run) + " " + WholeFrameMetrics.report() + " " + result.format());
    }
}

/*
 * Drives the client-side benchmark from Forge events and chat commands. Every render tick brackets
 * GpuGunRenderer's frame. It then either hands the phase to a probe selected by a system property
 * or runs the benchmark's per-frame bookkeeping. That bookkeeping can start a run automatically
 * after a warm-up and announces a finished summary at the end of a frame. An optional scenario
 * mode first issues a give command, selects the resulting gun in the hotbar and waits for it to
 * settle before starting. The /tacztbench tree switches GPU and cube compiler modes, starts runs
 * and prints reports; both start paths go through startBenchmark, which clears the profiler lanes
 * that announceCompleted later drains.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;

@Mod.EventBusSubscriber(modid = "taczaccelerated", value = Dist.CLIENT)
public final class TacztClientBenchmarkEvents {
    /**
     * Read once when the class loads, so changing these properties later has no effect; the
     * firstperson, wall, arcana and exit flags are instead re-read on every use through
     * Boolean.getBoolean.
     */
    private static final boolean AUTO_BENCHMARK = Boolean.getBoolean("taczt.benchmark.auto");
    private static final boolean BENCHMARK_SCENARIO = Boolean.getBoolean("taczt.benchmark.scenario");
    /**
     * Negative values are clamped to 0, and the default is 120 frames. The same count is used both
     * for the warm-up before the scenario's give command and for the settle period after the gun
     * appears.
     */
    private static final int AUTO_WARM_FRAMES = Math.max(0, Integer.getInteger("taczt.benchmark.warmFrames", 120));
    private static final ResourceLocation BENCHMARK_GUN = new ResourceLocation("tacz", "modern_kinetic_gun");
    /**
     * Shared by both auto-start paths; it counts START-phase frames only while the checks in front
     * of it pass, and is never reset.
     */
    private static int autoWarmFrames;
    private static int scenarioSettledFrames;
    /**
     * Latches after the single automatic start, so a finished run is not restarted automatically;
     * manual starts through the command do not set it.
     */
    private static boolean autoStarted;
    /**
     * Set once the give command has been sent, so it goes out only once; its result is not
     * checked, and the hotbar scan simply waits until a matching stack appears.
     */
    private static boolean scenarioLoadoutIssued;

    private TacztClientBenchmarkEvents() {
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // GPU frame bracketing comes before the probe checks so it happens on every render tick,
        // even when a probe takes over the rest of the tick.
        if (event.phase == TickEvent.Phase.START) {
            GpuGunRenderer.beginFrame();
        } else {
            GpuGunRenderer.endFrame();
        }
        // A probe mode replaces the benchmark bookkeeping entirely: while either flag is set there
        // is no auto start, no TacztClientBenchmark frame call and no completion announcement;
        // firstperson wins if both are set.
        if (Boolean.getBoolean("taczt.benchmark.firstperson")) {
            FirstPersonProbe.render(event.phase);
            return;
        }
        if (Boolean.getBoolean("taczt.benchmark.wall")) {
            ItemFrameWallProbe.renderTick(event.phase);
            return;
        }
        if (event.phase == TickEvent.Phase.START && AUTO_BENCHMARK && !autoStarted) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (BENCHMARK_SCENARIO) {
                prepareScenario(minecraft);
            } else if (minecraft.f_91074_ != null && ++autoWarmFrames >= AUTO_WARM_FRAMES) {
                autoStarted = true;
                startBenchmark();
            }
        }
        // This comes after the auto-start block, so beginFrame is called after a start made in the
        // same tick.
        if (event.phase == TickEvent.Phase.START) {
            TacztClientBenchmark.beginFrame();
        } else {
            // FixedModelCulling is reset before the frame is closed, and a completed summary is
            // announced only when consumeCompletedSummary returns one.
            FixedModelCulling.reset();
            TacztClientBenchmark.endFrame();
            TacztClientBenchmark.Summary completed = TacztClientBenchmark.consumeCompletedSummary();
            if (completed != null) {
                announceCompleted(completed);
            }
        }
    }

    @SubscribeEvent
    public static void firstPersonReplay(TickEvent.ClientTickEvent event) {
        // Client tick END drives the first-person probe's tick while its flag is set; render ticks
        // drive its rendering separately in onRenderTick.
        if (Boolean.getBoolean("taczt.benchmark.firstperson") && event.phase == TickEvent.Phase.END) {
            FirstPersonProbe.tick();
        }
    }

    @SubscribeEvent
    public static void gpuEntityFlush(RenderLevelStageEvent event) {
        // GpuGunRenderer.flush is called only at the AFTER_ENTITIES stage; every other stage
        // passes through untouched.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            GpuGunRenderer.flush();
        }
    }

    /**
     * Advances the scenario one step per START tick. It waits out the warm-up, sends the give
     * command once, then on later ticks looks for the gun in slots 0 to 8, selects it and counts
     * settle frames until the run starts. With the default of 120, the run begins no sooner than
     * about 240 qualifying ticks after f_91074_ and f_108617_ become available.
     */
    private static void prepareScenario(Minecraft minecraft) {
        // Nothing is counted until both are non-null, because the command is sent through
        // f_108617_.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.f_108617_ == null) {
            return;
        }
        if (!scenarioLoadoutIssued) {
            if (++autoWarmFrames < AUTO_WARM_FRAMES) {
                return;
            }
            // The arcana flag picks which GunId the command asks for, and the scan below then
            // insists on that same id.
            String gun = Boolean.getBoolean("taczt.benchmark.arcana") ? "tacztprobe:ak47" : "tacz:ak47";
            minecraft.f_91074_.f_108617_.m_246623_("give @s tacz:modern_kinetic_gun{GunId:\"" + gun + "\"}");
            scenarioLoadoutIssued = true;
            return;
        }
        // A stack matches when its registry key is BENCHMARK_GUN and, in arcana mode, its GunId
        // tag equals tacztprobe:ak47; without arcana any GunId is accepted. The first matching
        // slot is selected on each tick and passed to ArcanaClientProbe.check.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = minecraft.f_91074_.m_150109_().m_8020_(slot);
            if (BENCHMARK_GUN.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                && (!Boolean.getBoolean("taczt.benchmark.arcana")
                    || stack.m_41784_().m_128461_("GunId").equals("tacztprobe:ak47"))) {
                minecraft.f_91074_.m_150109_().f_35977_ = slot;
                ArcanaClientProbe.check(stack);
                // scenarioSettledFrames grows only on ticks where a match is found and is never
                // reset, so ticks without the gun pause the count rather than restart it.
                if (++scenarioSettledFrames >= AUTO_WARM_FRAMES) {
                    autoStarted = true;
                    startBenchmark();
                }
                return;
            }
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterClientCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("tacztbench")
            .then(Commands.m_82127_("gpu")
                .then(Commands.m_82127_("auto").executes(context -> gpuMode(context.getSource(), GpuGunRenderer.Mode.AUTO)))
                .then(Commands.m_82127_("direct").executes(context -> gpuMode(context.getSource(), GpuGunRenderer.Mode.DIRECT)))
                .then(Commands.m_82127_("off").executes(context -> gpuMode(context.getSource(), GpuGunRenderer.Mode.OFF)))
                .then(Commands.m_82127_("on").executes(context -> gpuMode(context.getSource(), GpuGunRenderer.Mode.GPU)))
                .then(Commands.m_82127_("instanced").executes(context -> gpuMode(context.getSource(), GpuGunRenderer.Mode.INSTANCED))))
            .then(Commands.m_82127_("start").executes(context -> start(context.getSource())))
            .then(Commands.m_82127_("stop").executes(context -> stop(context.getSource())))
            .then(Commands.m_82127_("report").executes(context -> report(context.getSource())))
            .then(Commands.m_82127_("hotspots").executes(context -> hotspots(context.getSource())))
            .then(Commands.m_82127_("cube")
                .then(Commands.m_82127_("vanilla").executes(context -> setCubeMode(context.getSource(), BedrockCubeCompiler.Mode.VANILLA)))
                .then(Commands.m_82127_("scalar").executes(context -> setCubeMode(context.getSource(), BedrockCubeCompiler.Mode.SCALAR)))));
    }

    private static int gpuMode(CommandSourceStack source, GpuGunRenderer.Mode mode) {
        GpuGunRenderer.use(mode);
        // The diagnostics are read after the switch, so the message shows them as they stand under
        // the new mode.
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] GPU mode: " + mode + ". " + GpuGunRenderer.diagnostics()), false);
        return 1;
    }

    private static int start(CommandSourceStack source) {
        // A second start while a run is active is refused rather than restarting the run.
        if (TacztClientBenchmark.isRunning()) {
            source.m_81352_(Component.m_237113_("[TaCZ:Accel] A 30 second benchmark is already running."));
            return 0;
        }
        startBenchmark();
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] The 30 second benchmark has started with the "
            + BedrockCubeCompiler.mode().name().toLowerCase(Locale.ROOT) + " cube compiler. It will finish automatically."), false);
        return 1;
    }

    /**
     * Starts the run first, then takes and discards a snapshot of each profiler lane, which resets
     * them so each lane holds only samples from this run. These are the lanes announceCompleted
     * reads back, so a new lane has to be added in both places.
     */
    private static void startBenchmark() {
        TacztClientBenchmark.start();
        BulletRenderProfiler.snapshotAndReset();
        GunRenderProfiler.snapshotFirstPersonAndReset();
        GunRenderProfiler.snapshotItemAndReset();
        GunRenderProfiler.snapshotAnimationAndReset();
        GunRenderProfiler.snapshotTransformAndReset();
        GunRenderProfiler.snapshotModelAndReset();
        GunRenderProfiler.snapshotModelGeometryAndReset();
        GunRenderProfiler.snapshotModelFlushAndReset();
        GunRenderProfiler.snapshotModelDelegatesAndReset();
        GunRenderProfiler.snapshotCubeVanillaAndReset();
        GunRenderProfiler.snapshotCubeScalarAndReset();
        GunRenderProfiler.snapshotAttachmentModelAndReset();
        GunRenderProfiler.snapshotAttachmentFallbackAndReset();
        GunRenderProfiler.snapshotAttachmentDeferredAndReset();
        GunRenderProfiler.snapshotFunctionalAttachmentAndReset();
        GunRenderProfiler.snapshotFunctionalHandAndReset();
        GunRenderProfiler.snapshotFunctionalTextAndReset();
        GunRenderProfiler.snapshotFunctionalEffectAndReset();
        GunRenderProfiler.snapshotFunctionalOtherAndReset();
        GunRenderProfiler.snapshotOtherClassesAndReset();
    }

    private static int setCubeMode(CommandSourceStack source, BedrockCubeCompiler.Mode mode) {
        // Refused during a run so that each run is measured with one compiler, the one start()
        // names in its message.
        if (TacztClientBenchmark.isRunning()) {
            source.m_81352_(Component.m_237113_("[TaCZ:Accel] Wait for the current benchmark to finish before changing the cube compiler."));
            return 0;
        }
        BedrockCubeCompiler.use(mode);
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] Cube compiler set to "
            + mode.name().toLowerCase(Locale.ROOT) + ". Run the benchmark from the same position."), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        // Always refuses with 0; the command tree offers no way to end a run early.
        source.m_81352_(Component.m_237113_("[TaCZ:Accel] This 30 second benchmark cannot be stopped early."));
        return 0;
    }

    private static int report(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] benchmark "
            + (TacztClientBenchmark.isRunning() ? "running: " : "idle: ") + TacztClientBenchmark.summary().format()), false);
        return 1;
    }

    private static int hotspots(CommandSourceStack source) {
        // These snapshot calls reset their lanes, so using hotspots during a run removes those
        // samples from the bullet, first-person and item lines printed when the run completes.
        BulletRenderProfiler.Snapshot bullets = BulletRenderProfiler.snapshotAndReset();
        GunRenderProfiler.Snapshot firstPerson = GunRenderProfiler.snapshotFirstPersonAndReset();
        GunRenderProfiler.Snapshot items = GunRenderProfiler.snapshotItemAndReset();
        source.m_288197_(() -> Component.m_237113_(formatLane("bullets", bullets)), false);
        source.m_288197_(() -> Component.m_237113_(formatLane("gun-first-person", firstPerson)), false);
        source.m_288197_(() -> Component.m_237113_(formatLane("gun-item", items)), false);
        return 1;
    }

    private static void announceCompleted(TacztClientBenchmark.Summary summary) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With f_91074_ null this returns before logging or resetting any lane, and the summary
        // already consumed by the caller is not shown.
        if (minecraft.f_91074_ == null) {
            return;
        }
        minecraft.f_91074_.m_5661_(Component.m_237113_("[TaCZ:Accel] The 30 second benchmark is complete. " + summary.format()), false);
        // The summary, whole-frame report and GPU diagnostics go to the benchmark log; the
        // per-lane lines below go only to chat.
        TacztForge.logBenchmark(summary.format());
        TacztForge.logBenchmark(WholeFrameMetrics.report());
        TacztForge.logBenchmark(GpuGunRenderer.diagnostics());
        // Each line drains one of the lanes startBenchmark reset; snapshotOtherClassesAndReset
        // adds one line per class it returns.
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Bullet rendering", BulletRenderProfiler.snapshotAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("First person gun rendering", GunRenderProfiler.snapshotFirstPersonAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Item gun rendering", GunRenderProfiler.snapshotItemAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Gun animation update", GunRenderProfiler.snapshotAnimationAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Gun transform", GunRenderProfiler.snapshotTransformAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Gun model draw", GunRenderProfiler.snapshotModelAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Gun model geometry", GunRenderProfiler.snapshotModelGeometryAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Gun model buffer flush", GunRenderProfiler.snapshotModelFlushAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Gun attachment and text draw", GunRenderProfiler.snapshotModelDelegatesAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Vanilla cube compiler", GunRenderProfiler.snapshotCubeVanillaAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Scalar cube compiler", GunRenderProfiler.snapshotCubeScalarAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Attachment model draw", GunRenderProfiler.snapshotAttachmentModelAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Attachment fallback draw", GunRenderProfiler.snapshotAttachmentFallbackAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Attachment deferred draw", GunRenderProfiler.snapshotAttachmentDeferredAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Attachment functional draw", GunRenderProfiler.snapshotFunctionalAttachmentAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Hand functional draw", GunRenderProfiler.snapshotFunctionalHandAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Text functional draw", GunRenderProfiler.snapshotFunctionalTextAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Effect functional draw", GunRenderProfiler.snapshotFunctionalEffectAndReset())), false);
        minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Other functional draw", GunRenderProfiler.snapshotFunctionalOtherAndReset())), false);
        for (GunRenderProfiler.ClassSnapshot snapshot : GunRenderProfiler.snapshotOtherClassesAndReset()) {
            minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Delegate " + snapshot.className(), snapshot.timing())), false);
        }
        // With the exit flag set, m_91395_ is handed to minecraft.execute after everything has
        // been reported.
        if (Boolean.getBoolean("taczt.benchmark.exit")) {
            minecraft.execute(minecraft::m_91395_);
        }
    }

    /**
     * Both overloads print the same layout from their own snapshot type: the total in milliseconds
     * to three places, per-sample figures in microseconds to two. Locale.ROOT keeps a dot as the
     * decimal separator on any system locale.
     */
    private static String formatLane(String name, BulletRenderProfiler.Snapshot snapshot) {
        return String.format(Locale.ROOT,
            "[TaCZ:Accel] %s. %d samples. Total %.3fms. Average %.2fus. Median %.2fus. P95 %.2fus. P99 %.2fus. Maximum %.2fus.",
            name, snapshot.renders(), snapshot.totalMillis(), snapshot.averageMicros(), snapshot.p50Micros(),
            snapshot.p95Micros(), snapshot.p99Micros(), snapshot.maximumMicros());
    }

    private static String formatLane(String name, GunRenderProfiler.Snapshot snapshot) {
        return String.format(Locale.ROOT,
            "[TaCZ:Accel] %s. %d samples. Total %.3fms. Average %.2fus. Median %.2fus. P95 %.2fus. P99 %.2fus. Maximum %.2fus.",
            name, snapshot.renders(), snapshot.totalMillis(), snapshot.averageMicros(), snapshot.p50Micros(),
            snapshot.p95Micros(), snapshot.p99Micros(), snapshot.maximumMicros());
    }
}

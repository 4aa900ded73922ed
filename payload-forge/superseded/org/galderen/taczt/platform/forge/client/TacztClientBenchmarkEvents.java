/*
 * Drives a client-side rendering benchmark. Each render tick brackets a frame with
 * TacztClientBenchmark.beginFrame and endFrame, and when a run finishes its summary is printed to
 * chat and logged, along with one timing line per profiler lane. When the system property
 * taczt.benchmark.auto is set, a run starts on its own after a warm-up count of frames. If
 * taczt.benchmark.scenario is also set, the code first sends a give command, waits for the gun to
 * appear in slots 0 to 8, selects it and waits again. The static counters and flags below are
 * shared between onRenderTick and prepareScenario.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.brigadier.CommandDispatcher;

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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galderen.taczt.platform.forge.TacztForge;

@Mod.EventBusSubscriber(modid = "taczaccelerated", value = Dist.CLIENT)
public final class TacztClientBenchmarkEvents {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case, so an absent property turns the auto run off.
     */
    private static final boolean AUTO_BENCHMARK = Boolean.getBoolean("taczt.benchmark.auto");
    private static final boolean BENCHMARK_SCENARIO = Boolean.getBoolean("taczt.benchmark.scenario");
    /**
     * Integer.getInteger falls back to 120 when the property is missing or not a number. Math.max
     * clamps negatives, so -5 becomes 0, and the first eligible frame then starts the run.
     */
    private static final int AUTO_WARM_FRAMES = Math.max(0, Integer.getInteger("taczt.benchmark.warmFrames", 120));
    /**
     * Compared against each hotbar item's registry key in prepareScenario; it must match the item
     * that the scenario's give command creates.
     */
    private static final ResourceLocation BENCHMARK_GUN = new ResourceLocation("tacz", "modern_kinetic_gun");
    /**
     * Counts warm-up frames before the auto start or before the give command; it is never reset,
     * so the warm-up happens once per game session.
     */
    private static int autoWarmFrames;
    /**
     * Counts frames on which the gun was found; frames where it is missing do not reset it, so
     * settling time adds up across gaps.
     */
    private static int scenarioSettledFrames;
    /**
     * autoStarted latches after the automatic start and stops all further auto handling;
     * scenarioLoadoutIssued makes the give command go out only once.
     */
    private static boolean autoStarted, scenarioLoadoutIssued;

    private TacztClientBenchmarkEvents() {
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // The auto check runs in the START phase before beginFrame, so startBenchmark is called
        // before the frame that triggered it is bracketed.
        if (event.phase == TickEvent.Phase.START && AUTO_BENCHMARK && !autoStarted) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (BENCHMARK_SCENARIO) {
                prepareScenario(minecraft);
            } else if (minecraft.f_91074_ != null && ++autoWarmFrames >= AUTO_WARM_FRAMES) {
                autoStarted = true;
                startBenchmark();
            }
        }
        // beginFrame and endFrame are called on every render tick, whether or not a run is active.
        if (event.phase == TickEvent.Phase.START) {
            TacztClientBenchmark.beginFrame();
            return;
        }
        TacztClientBenchmark.endFrame();
        // Checked after each endFrame; announceCompleted runs only on the tick where a non-null
        // summary comes back.
        TacztClientBenchmark.Summary completed = TacztClientBenchmark.consumeCompletedSummary();
        if (completed != null) {
            announceCompleted(completed);
        }
    }

    private static void prepareScenario(Minecraft minecraft) {
        // Both references must be non-null because f_108617_ sends the command; an early return
        // here does not advance any counter.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.f_108617_ == null) {
            return;
        }
        if (!scenarioLoadoutIssued) {
            // With the default of 120, frames 1 to 119 return here and frame 120 sends the
            // command.
            if (++autoWarmFrames < AUTO_WARM_FRAMES) {
                return;
            }
            // The hotbar scan starts on the next frame, because the command is not expected to
            // have taken effect yet.
            minecraft.f_91074_.f_108617_.m_246623_("give @s tacz:modern_kinetic_gun{GunId:\"tacz:ak47\"}");
            scenarioLoadoutIssued = true;
            return;
        }
        // Select the benchmark gun once it shows up in the hotbar, then let it settle before starting.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = minecraft.f_91074_.m_150109_().m_8020_(slot);
            // The first matching slot wins; a gun held outside slots 0 to 8 never matches, so the
            // scenario keeps waiting.
            if (BENCHMARK_GUN.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
                minecraft.f_91074_.m_150109_().f_35977_ = slot;
                // With the default of 120, the run starts on the 120th frame the gun is seen.
                // autoStarted then stops onRenderTick from calling this method again.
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
        // Each executes handler returns 1 when it acts and 0 when it refuses, matching the
        // messages it sends.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands
                .m_82127_("tacztbench")
                .then(Commands.m_82127_("start").executes(context -> start(context.getSource())))
                .then(Commands.m_82127_("stop").executes(context -> stop(context.getSource())))
                .then(Commands.m_82127_("report").executes(context -> report(context.getSource())))
                .then(Commands.m_82127_("hotspots").executes(context -> hotspots(context.getSource())))
                .then(Commands.m_82127_("cube")
                        .then(Commands.m_82127_("vanilla").executes(context -> setCubeMode(context.getSource(), BedrockCubeCompiler.Mode.VANILLA)))
                        .then(Commands.m_82127_("scalar").executes(context -> setCubeMode(context.getSource(), BedrockCubeCompiler.Mode.SCALAR)))));
    }

    private static int start(CommandSourceStack source) {
        // Refuses a second start during a run, reports failure to the sender and returns 0.
        if (TacztClientBenchmark.isRunning()) {
            source.m_81352_(Component.m_237113_("[TaCZ:Accel] A 30 second benchmark is already running."));
            return 0;
        }
        startBenchmark();
        // The mode name is lowercased with Locale.ROOT, so the message does not change under
        // locales with unusual case rules.
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] The 30 second benchmark has started with the "
                + BedrockCubeCompiler.mode().name().toLowerCase(Locale.ROOT) + " cube compiler. It will finish automatically."), false);
        return 1;
    }

    private static void startBenchmark() {
        // Shared by the start command and the automatic start. The run is started first, then
        // every profiler snapshot-and-reset method is called and its result discarded.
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
        // Refused during a run so the compiler mode cannot change partway through a measurement.
        if (TacztClientBenchmark.isRunning()) {
            source.m_81352_(Component.m_237113_("[TaCZ:Accel] Wait for the current benchmark to finish before changing the cube compiler."));
            return 0;
        }
        BedrockCubeCompiler.use(mode);
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] Cube compiler set to " + mode.name().toLowerCase(Locale.ROOT) + ". Run the benchmark from the same position."), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        // Always fails with a message; this class offers no way to end a run early.
        source.m_81352_(Component.m_237113_("[TaCZ:Accel] This 30 second benchmark cannot be stopped early."));
        return 0;
    }

    private static int report(CommandSourceStack source) {
        // The summary is read in both states; the "running" or "idle" prefix tells partial figures
        // from final ones.
        source.m_288197_(() -> Component.m_237113_("[TaCZ:Accel] benchmark "
            + (TacztClientBenchmark.isRunning() ? "running: " : "idle: ") + TacztClientBenchmark.summary().format()), false);
        return 1;
    }

    private static int hotspots(CommandSourceStack source) {
        // Calls the same snapshot-and-reset methods that announceCompleted later uses for these
        // three lanes, so it only covers those lanes. The snapshots are taken before any message
        // is built.
        BulletRenderProfiler.Snapshot bullets = BulletRenderProfiler.snapshotAndReset();
        GunRenderProfiler.Snapshot firstPerson = GunRenderProfiler.snapshotFirstPersonAndReset();
        GunRenderProfiler.Snapshot items = GunRenderProfiler.snapshotItemAndReset();
        source.m_288197_(() -> Component.m_237113_(formatLane("bullets", bullets)), false);
        source.m_288197_(() -> Component.m_237113_(formatLane("gun-first-person", firstPerson)), false);
        source.m_288197_(() -> Component.m_237113_(formatLane("gun-item", items)), false);
        return 1;
    }

    private static void announceCompleted(TacztClientBenchmark.Summary summary) {
        // If f_91074_ is null, the summary is dropped without logging, because onRenderTick has
        // already consumed it.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        minecraft.f_91074_.m_5661_(Component.m_237113_("[TaCZ:Accel] The 30 second benchmark is complete. " + summary.format()), false);
        // The log gets only the summary line; the per-lane lines below go to chat.
        TacztForge.logBenchmark(summary.format());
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
        // Adds one line per entry returned by snapshotOtherClassesAndReset; an empty result adds
        // no lines.
        for (GunRenderProfiler.ClassSnapshot snapshot : GunRenderProfiler.snapshotOtherClassesAndReset()) {
            minecraft.f_91074_.m_5661_(Component.m_237113_(formatLane("Delegate " + snapshot.className(), snapshot.timing())), false);
        }
    }

    /**
     * Totals are shown in milliseconds to three decimals and every per-sample figure in
     * microseconds to two decimals; Locale.ROOT keeps the decimal point as a dot.
     */
    private static String formatLane(String name, BulletRenderProfiler.Snapshot snapshot) {
        return String.format(Locale.ROOT,
                "[TaCZ:Accel] %s. %d samples. Total %.3fms. Average %.2fus. Median %.2fus. P95 %.2fus. P99 %.2fus. Maximum %.2fus.",
                name, snapshot.renders(), snapshot.totalMillis(), snapshot.averageMicros(), snapshot.p50Micros(),
                snapshot.p95Micros(), snapshot.p99Micros(), snapshot.maximumMicros());
    }

    /**
     * Same format as the overload above; only the snapshot parameter type differs.
     */
    private static String formatLane(String name, GunRenderProfiler.Snapshot snapshot) {
        return String.format(Locale.ROOT,
                "[TaCZ:Accel] %s. %d samples. Total %.3fms. Average %.2fus. Median %.2fus. P95 %.2fus. P99 %.2fus. Maximum %.2fus.",
                name, snapshot.renders(), snapshot.totalMillis(), snapshot.averageMicros(), snapshot.p50Micros(),
                snapshot.p95Micros(), snapshot.p99Micros(), snapshot.maximumMicros());
    }
}

/*
 * Benchmarks rendering of a wall of item frames that all hold the same gun, switching renderer
 * configurations between timed runs. The first call that finds the three client references
 * non-null applies fixed client options and queues world building on the server thread, which sets
 * the volatile ready flag when done. After that, each START phase handles warm-up, opens a capture
 * window and stamps wall-clock and thread-CPU start times, and each END phase stores the elapsed
 * pair. When a window's deadline passes, finish logs statistics, moves to the next ORDER entry and
 * calls select, until every entry has run.
 */
package org.galderen.taczt.platform.forge.client;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.galderen.taczt.platform.forge.client.gpu.GpuParityProbe;
import org.lwjgl.opengl.GL11;

final class ItemFrameWallProbe {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private static final boolean PACKED = Boolean.getBoolean("taczt.benchmark.packed");
    private static final boolean GPU = Boolean.getBoolean("taczt.benchmark.gpu");
    /**
     * The large flag doubles both dimensions, giving 32 x 16 = 512 frames instead of 16 x 8 = 128.
     */
    private static final int COLUMNS = Boolean.getBoolean("taczt.benchmark.large") ? 32 : 16;
    private static final int ROWS = Boolean.getBoolean("taczt.benchmark.large") ? 16 : 8;
    /**
     * Frame rows span y 118 to 118 + 2 * (ROWS - 1), so this height sits near their middle: 8 rows
     * span 118..132 with the camera at 125.5, and 16 rows span 118..148 with the camera at 133.5.
     */
    private static final double CAMERA_Y = 117.5D + ROWS;
    /**
     * The wall is at z = -8, so the camera is 12.5 blocks in front of the small wall and 35.5 in
     * front of the large one.
     */
    private static final double CAMERA_Z = ROWS == 16 ? 27.5D : 4.5D;
    /**
     * Each entry is a configuration index passed to select and used to pick a name from NAMES; GPU
     * takes precedence over PACKED. Every sequence has 12 runs with each configuration appearing
     * equally often (4 times each of 3 in GPU mode, 6 times each of 2 in packed mode, 3 times each
     * of 4 otherwise), spread across the sequence rather than grouped.
     */
    private static final int[] ORDER = GPU ? new int[]{0, 1, 2, 2, 1, 0, 1, 0, 2, 2, 0, 1} : PACKED
            ? new int[]{0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0} : new int[]{0, 1, 2, 3, 3, 2, 1, 0, 1, 0, 3, 2};
    /**
     * Indexed by ORDER values, so each array has exactly one name per index its matching ORDER
     * sequence uses.
     */
    private static final String[] NAMES = GPU ? new String[]{"packed", "gpu", "instanced"}
            : PACKED ? new String[]{"original", "packed"} : new String[]{"original", "sparse", "culling", "combined"};
    /**
     * Capture lasts 8 s in packed or GPU mode and 15 s otherwise; WARM is the pause before each
     * later run, while the first run gets a fixed 45 s.
     */
    private static final long CAPTURE = PACKED || GPU ? 8_000_000_000L : 15_000_000_000L;
    private static final long WARM = PACKED || GPU ? 2_000_000_000L : 8_000_000_000L;
    /**
     * The sample buffers are reused from index 0 at each capture; 60,000 entries over a 15 s
     * window allow up to 4,000 frames per second before renderTick throws.
     */
    private static final long[] WALL = new long[60_000];
    private static final long[] CPU = new long[60_000];

    /**
     * Written by the server-thread task and read on the render thread, hence volatile.
     */
    private static volatile boolean ready;
    private static boolean setup;
    private static boolean capturing;
    /**
     * Stays -1 until the first START after ready, and equals ORDER.length once all runs are done,
     * which makes renderTick return early.
     */
    private static int run = -1;
    private static int count;
    private static long deadline;
    /**
     * 0 means no frame is open, so an END without a preceding START in the capture records
     * nothing.
     */
    private static long wallStart;
    private static long cpuStart;
    private static long warmUntil;
    private static long packedStart;

    static void renderTick(TickEvent.Phase phase) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) {
            return;
        }
        if (!setup) {
            // setup is set before the parity checks and guards, so if any of them throws, setup is
            // not attempted again on later ticks.
            setup = true;
            if (GPU) {
                GpuParityProbe.verify();
            }
            if (PACKED) {
                PackedBufferProbe.verify();
            }
            if (Boolean.getBoolean("taczt.profile.cubes")) {
                throw new IllegalStateException("Cube timing must be disabled");
            }
            // Every sample's CPU value comes from getCurrentThreadCpuTime, so support is required
            // and measurement is switched on here.
            if (!THREADS.isCurrentThreadCpuTimeSupported()) {
                throw new IllegalStateException("Thread CPU time unavailable");
            }
            THREADS.setThreadCpuTimeEnabled(true);
            // Client options are forced to fixed values; clouds are turned off, matching the
            // clouds=off reported in the setup log.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_231830_().m_231514_(false);
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.f_91066_.m_231984_().m_231514_(6);
            mc.f_91066_.m_232001_().m_231514_(5);
            mc.f_91066_.m_232018_().m_231514_(1.0D);
            mc.f_91066_.m_232035_().m_231514_(120);
            mc.f_91066_.m_231817_().m_231514_(false);
            mc.f_91066_.m_232050_().m_231514_(CloudStatus.OFF);
            IntegratedServer server = mc.m_91092_();
            // World preparation has to run on the integrated server thread.
            server.execute(() -> {
                ServerLevel world = server.m_129783_();
                world.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
                world.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
                world.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
                world.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, server);
                // The same 6000 value is applied to the client level on every tick below and
                // reported as time=6000.
                world.m_8615_(6000L);
                world.m_8606_(1_000_000, 0, false, false);
                server.m_129827_(Difficulty.PEACEFUL, true);
                // Every entity in this box except players is removed before the frames are
                // spawned.
                for (Entity entity : world.m_45933_(null, new AABB(-80D, 0D, -80D, 80D, 300D, 80D))) {
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
                // Fills a box with one block state: x from -COLUMNS - 4 to COLUMNS + 4, y from 116
                // to 120 + 2 * ROWS, z from -10 up to CAMERA_Z + 4. For the 16 x 8 wall that is x
                // -20..20, y 116..136, z -10..8, enclosing the wall, the camera and a margin.
                for (int x = -COLUMNS - 4; x <= COLUMNS + 4; x++) {
                    for (int y = 116; y <= 120 + ROWS * 2; y++) {
                        for (int z = -10; z <= CAMERA_Z + 4D; z++) {
                            world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                }
                Item gunItem = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("tacz", "modern_kinetic_gun"));
                for (int row = 0; row < ROWS; row++) {
                    for (int column = 0; column < COLUMNS; column++) {
                        // Frames sit two blocks apart at z = -8; x = column * 2 - COLUMNS + 1 runs
                        // from -15 to 15 for 16 columns, centred on the camera's x of 0.5.
                        BlockPos pos = new BlockPos(column * 2 - COLUMNS + 1, 118 + row * 2, -8);
                        // A block state is placed at a position derived from the frame's own
                        // before the frame is created; the frame faces SOUTH, toward the camera at
                        // larger z.
                        world.m_7731_(pos.m_122012_(), Blocks.f_50069_.m_49966_(), 2);
                        ItemFrame frame = new ItemFrame(world, pos, Direction.SOUTH);
                        ItemStack gun = new ItemStack(gunItem);
                        // Each stack carries the same GunId tag, so every frame shows the same
                        // gun.
                        gun.m_41784_().m_128359_("GunId", "tacz:m4a1");
                        frame.m_31805_(gun);
                        frame.m_6842_(true);
                        frame.m_20331_(true);
                        world.m_7967_(frame);
                    }
                }
                // If the server-side player is missing, the exception is thrown inside the server
                // task, ready never becomes true and renderTick keeps returning early.
                ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
                if (player == null) {
                    throw new IllegalStateException("Wall probe player missing");
                }
                // The server-side player is put in spectator mode and moved to the same position
                // and angles that the render thread pins each frame.
                player.m_143403_(GameType.SPECTATOR);
                player.f_8906_.m_9774_(0.5D, CAMERA_Y, CAMERA_Z, 180.0F, 0.0F);
                // Set last, so the render thread starts measuring only after the whole wall
                // exists.
                ready = true;
            });
            // No timing happens on the call that performs setup.
            return;
        }
        if (!ready || run >= ORDER.length) {
            return;
        }
        // Pin the camera every frame so all runs render the same view.
        mc.f_91074_.m_6034_(0.5D, CAMERA_Y, CAMERA_Z);
        mc.f_91074_.m_146922_(180.0F);
        mc.f_91074_.m_146926_(0.0F);
        mc.f_91074_.f_19859_ = 180.0F;
        mc.f_91074_.f_19860_ = 0.0F;
        mc.f_91074_.f_19854_ = 0.5D;
        mc.f_91074_.f_19855_ = CAMERA_Y;
        mc.f_91074_.f_19856_ = CAMERA_Z;
        mc.f_91074_.m_20334_(0D, 0D, 0D);
        mc.f_91073_.m_104746_(6000L);
        if (phase == TickEvent.Phase.START) {
            // The first START after the world is ready selects run 0, starts the 45 s initial
            // warm-up and logs the fixed test conditions.
            if (run < 0) {
                run = 0;
                select();
                warmUntil = System.nanoTime() + 45_000_000_000L;
                TacztForge.logBenchmark("WALL_SETUP frames=" + ROWS * COLUMNS
                        + " camera=0.5," + CAMERA_Y + "," + CAMERA_Z + " yaw=180 pitch=0"
                        + " time=6000 resolution=" + mc.m_91268_().m_85441_() + "x" + mc.m_91268_().m_85442_()
                        + " cubesTiming=false clouds=off packed=" + PACKED
                        + " captureSeconds=" + CAPTURE / 1_000_000_000L
                        + " warmSeconds=" + WARM / 1_000_000_000L
                        + " initialWarmSeconds=45");
            }
            // A capture opens once warm-up has elapsed; count restarts at 0 and the packed-cube
            // counter is stored, so finish reports only cubes packed during this capture.
            if (!capturing && System.nanoTime() >= warmUntil) {
                capturing = true;
                count = 0;
                packedStart = BedrockCubeCompiler.packedCubes();
                deadline = System.nanoTime() + CAPTURE;
            }
            if (capturing) {
                cpuStart = THREADS.getCurrentThreadCpuTime();
                wallStart = System.nanoTime();
            }
            return;
        }
        // Culling state is reset at every END once the wall is ready, whether or not a capture is
        // running.
        FixedModelCulling.reset();
        if (!capturing || wallStart == 0L) {
            return;
        }
        if (count == WALL.length) {
            throw new IllegalStateException("Wall capture capacity exceeded");
        }
        WALL[count] = System.nanoTime() - wallStart;
        CPU[count++] = THREADS.getCurrentThreadCpuTime() - cpuStart;
        // Clearing the start ensures each START yields at most one sample.
        wallStart = 0L;
        // The deadline is checked only after a sample is stored, so the frame that crosses it
        // still counts.
        if (System.nanoTime() >= deadline) {
            finish(mc);
        }
    }

    /**
     * Turns the current ORDER entry into renderer switches. In GPU mode the compiler is fixed to
     * scalar, non-sparse, packed and unculled, and the entry picks a GpuGunRenderer mode by
     * ordinal. In packed mode only packing varies, on for entry 1. Otherwise entry 0 is VANILLA
     * with nothing added, 1 adds sparse, 2 adds culling and 3 adds both, all on SCALAR.
     */
    private static void select() {
        int config = ORDER[run];
        if (GPU) {
            BedrockCubeCompiler.use(BedrockCubeCompiler.Mode.SCALAR);
            BedrockCubeCompiler.useSparse(false);
            BedrockCubeCompiler.usePacked(true);
            FixedModelCulling.use(false);
            GpuGunRenderer.use(GpuGunRenderer.Mode.values()[config]);
            return;
        }
        if (PACKED) {
            BedrockCubeCompiler.use(BedrockCubeCompiler.Mode.SCALAR);
            BedrockCubeCompiler.useSparse(false);
            BedrockCubeCompiler.usePacked(config == 1);
            FixedModelCulling.use(false);
            return;
        }
        BedrockCubeCompiler.usePacked(false);
        BedrockCubeCompiler.use(config == 0 ? BedrockCubeCompiler.Mode.VANILLA : BedrockCubeCompiler.Mode.SCALAR);
        BedrockCubeCompiler.useSparse(config == 1 || config == 3);
        FixedModelCulling.use(config == 2 || config == 3);
    }

    private static void finish(Minecraft mc) {
        // In GPU mode any pending GL error fails the run before statistics are logged.
        if (GPU) {
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("GPU capture GL error " + error);
            }
        }
        // Only the first count samples belong to this capture; if none were stored, average() is
        // empty and orElseThrow throws.
        long[] wall = Arrays.copyOf(WALL, count);
        long[] cpu = Arrays.copyOf(CPU, count);
        double wallMean = Arrays.stream(wall).average().orElseThrow() / 1_000_000D;
        double cpuMean = Arrays.stream(cpu).average().orElseThrow() / 1_000_000D;
        // Means are taken before sorting; sorting is needed for the percentile lookups.
        Arrays.sort(wall);
        Arrays.sort(cpu);
        TacztForge.logBenchmark(String.format(Locale.ROOT, "WALL_CAPTURE run=%d config=%s samples=%d wallMeanMs=%.6f wallP50Ms=%.6f wallP95Ms=%.6f cpuMeanMs=%.6f cpuP50Ms=%.6f cpuP95Ms=%.6f",
                run, NAMES[ORDER[run]], count, wallMean, percentile(wall, 0.5D), percentile(wall, 0.95D), cpuMean,
                percentile(cpu, 0.5D), percentile(cpu, 0.95D)));
        if (PACKED) {
            TacztForge.logBenchmark("PACKED_USAGE run=" + run + " cubes=" + (BedrockCubeCompiler.packedCubes() - packedStart));
        }
        if (GPU) {
            TacztForge.logBenchmark("GPU_USAGE run=" + run + " " + GpuGunRenderer.stats());
        }
        capturing = false;
        // run advances before the comparison; reaching ORDER.length makes renderTick stop, and the
        // final call is queued through the client's execute.
        if (++run == ORDER.length) {
            TacztForge.logBenchmark("WALL_COMPLETE captures=" + ORDER.length);
            mc.execute(mc::m_91395_);
            return;
        }
        // Otherwise the next configuration is applied at once and warms up for WARM before its
        // capture opens.
        select();
        warmUntil = System.nanoTime() + WARM;
    }

    // Nearest-rank percentile of sorted nanosecond samples, in milliseconds.
    private static double percentile(long[] values, double percentile) {
        // With 100 samples, p = 0.95 gives ceil(95) - 1 = index 94, the 95th smallest; with 101
        // samples, p = 0.5 gives ceil(50.5) - 1 = index 50, the median. Math.min keeps p = 1.0 at
        // the last index.
        return values[Math.min(values.length - 1, (int) Math.ceil(values.length * percentile) - 1)] / 1_000_000D;
    }
}

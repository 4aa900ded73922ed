/*
 * Once every 100 client ticks, this collects the bullet render timings and the first-person and
 * item gun render timings gathered since the last report, and logs them as two info lines.
 * Reporting runs only when one of two system properties is set and no client benchmark is running.
 * Each source is snapshotted and reset, so every report covers just its own interval.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Periodically logs aggregated bullet and gun render timings instead of a log entry per render.
 */
@Mod.EventBusSubscriber(modid = "taczaccelerated", value = Dist.CLIENT)
public final class BulletRenderProfileReporter {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads, so setting either property later has no effect.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("taczt.profile.render") || Boolean.getBoolean("taczt.profile.bullets");
    private static int ticks;

    private BulletRenderProfileReporter() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The conditions short-circuit, so the counter advances only on END-phase ticks while
        // reporting is enabled and no benchmark runs; nothing is snapshotted during a benchmark.
        if (!ENABLED || TacztClientBenchmark.isRunning() || event.phase != TickEvent.Phase.END || ++ticks < 100) {
            return;
        }
        ticks = 0;
        BulletRenderProfiler.Snapshot bullets = BulletRenderProfiler.snapshotAndReset();
        GunRenderProfiler.Snapshot first = GunRenderProfiler.snapshotFirstPersonAndReset();
        GunRenderProfiler.Snapshot item = GunRenderProfiler.snapshotItemAndReset();
        // When all three snapshots are empty, both lines are skipped, but the resets above have
        // already happened.
        if (bullets.renders() > 0L || first.renders() > 0L || item.renders() > 0L) {
            LOGGER.info(
                    "[TaCZ:Accel] bullet-render samples={}, totalMs={}, averageUs={}, maxUs={}",
                    bullets.renders(),
                    bullets.totalMillis(),
                    bullets.averageMicros(),
                    bullets.maximumMicros());
            LOGGER.info(
                    "[TaCZ:Accel] gun-render firstPerson(samples={}, totalMs={}, averageUs={}, maxUs={}) item(samples={}, totalMs={}, averageUs={}, maxUs={})",
                    first.renders(),
                    first.totalMillis(),
                    first.averageMicros(),
                    first.maximumMicros(),
                    item.renders(),
                    item.totalMillis(),
                    item.averageMicros(),
                    item.maximumMicros());
        }
    }
}

/*
 * Every 100 client ticks, if the taczt.profile.render or taczt.profile.bullets system property is
 * true, drains the bullet, first-person gun and item render lanes. It logs each lane's sample
 * count, total, average and maximum. Draining resets the lanes, so each log line covers one
 * interval. The lanes gather samples only while the client benchmark is running, because their
 * begin() calls return 0 otherwise.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "taczaccelerated", value = Dist.CLIENT)
public final class BulletRenderProfileReporter {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Read once when the class loads, so changing the properties later has no effect.
    */
   private static final boolean ENABLED = Boolean.getBoolean("taczt.profile.render") || Boolean.getBoolean("taczt.profile.bullets");
   private static int ticks;

   private BulletRenderProfileReporter() {
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent clientTickEvent) {
      if (!ENABLED) {
         return;
      } else if (clientTickEvent.phase != TickEvent.Phase.END) {
         // Only END phases advance the counter, which resets to 0 once it reaches 100.
         return;
      } else if (++ticks < 100) {
         return;
      } else {
         ticks = 0;

         BulletRenderProfiler.Snapshot bulletSnapshot = BulletRenderProfiler.snapshotAndReset();
         GunRenderProfiler.Snapshot firstPersonSnapshot = GunRenderProfiler.snapshotFirstPersonAndReset();
         GunRenderProfiler.Snapshot itemSnapshot = GunRenderProfiler.snapshotItemAndReset();
         // Nothing is logged when all three lanes are empty, but they have still been reset by the
         // calls above.
         if (bulletSnapshot.renders() <= 0L && firstPersonSnapshot.renders() <= 0L && itemSnapshot.renders() <= 0L) {
            return;
         }

         LOGGER.info("[TaCZ:Accel] bullet-render samples={}, totalMs={}, averageUs={}, maxUs={}", new Object[]{bulletSnapshot.renders(), Double.valueOf(bulletSnapshot.totalMillis()), Double.valueOf(bulletSnapshot.averageMicros()), Double.valueOf(bulletSnapshot.maximumMicros())});
         LOGGER.info("[TaCZ:Accel] gun-render firstPerson(samples={}, totalMs={}, averageUs={}, maxUs={}) item(samples={}, totalMs={}, averageUs={}, maxUs={})", new Object[]{firstPersonSnapshot.renders(), Double.valueOf(firstPersonSnapshot.totalMillis()), Double.valueOf(firstPersonSnapshot.averageMicros()), Double.valueOf(firstPersonSnapshot.maximumMicros()), itemSnapshot.renders(), Double.valueOf(itemSnapshot.totalMillis()), Double.valueOf(itemSnapshot.averageMicros()), Double.valueOf(itemSnapshot.maximumMicros())});
         return;
      }
   }
}

/*
 * Listens on the client event bus and, at the after-entities stage of each level render, tells
 * GpuGunRenderer to flush; every other stage is ignored.
 */
package org.galderen.taczt.platform.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;

@EventBusSubscriber(value = Dist.CLIENT, modid = "taczaccelerated")
public final class TacztNeoClient {
    @SubscribeEvent
    public static void flush(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so this check limits the flush to once per
        // frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            GpuGunRenderer.flush();
        }
    }
}

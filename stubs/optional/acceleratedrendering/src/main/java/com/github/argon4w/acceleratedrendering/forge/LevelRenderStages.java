// Stand-in for Accelerated Rendering's hook into Forge's level rendering: CoreFeature's level flag is set while a frame
// draws the level, from its first level stage to its last. (The NeoForge and Fabric loaders never read this class;
// FrameRenderingMixin hooks their frame.)
package com.github.argon4w.acceleratedrendering.forge;

import com.github.argon4w.acceleratedrendering.core.CoreFeature;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class LevelRenderStages {
    private LevelRenderStages() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            CoreFeature.setRenderingLevel();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            CoreFeature.resetRenderingLevel();
        }
    }
}

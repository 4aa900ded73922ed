// Stand-in for Iris's hooks into Minecraft's level rendering (its LevelRenderer mixins), on Forge's level stages: while
// a pack's pipeline is up, each frame draws the shadow map and takes on the main depth texture before the level, copies
// the main depth before translucents and the hand, and runs the deferred, composite and final passes after the level.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.texture.DepthBufferFormat;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class PipelineFrames {
    private PipelineFrames() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        IrisRenderingPipeline pipeline = Iris.getPipeline();
        if (pipeline == null) {
            return;
        }
        RenderTargets targets = pipeline.getRenderTargets();
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            targets.resizeIfNeeded(((Blaze3dRenderTargetExt) main).iris$getDepthBufferVersion(), main.m_83980_(),
                    main.f_83915_, main.f_83916_, DepthBufferFormat.DEPTH, new PackDirectives());
            pipeline.renderShadows();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            targets.copyPreTranslucentDepth();
            targets.copyPreHandDepth();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            pipeline.finalizeLevelRendering();
        }
    }
}

package org.galderen.taczt.platform.forge.client.gpu;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.PipelineFrames;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
import org.galderen.taczt.platform.forge.client.TacztClientBenchmark;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The GPU renderer under an Iris shader pack, woven, in the stand-in client's window with the Iris stand-in's
 * built-in pack on (-Diris.shaderPack), the direct path (-Dtaczt.render.irisDirect), the pass profilers
 * (-Dtaczt.profile.passes) and the early scope stencil (-Dtaczt.render.scopeStencilEarly).
 */
class IrisJobsTest {
    @BeforeAll
    static void window() {
        GpuJobsTest.window();
    }

    @AfterEach
    void closeRenderer() {
        GpuGunRenderer.close();
    }

    /** One frame's level stages as the loader posts them, around the item frames the renderer draws. */
    static void levelFrame(List<ItemFrame> frames) {
        GpuJobsTest.startFrame();
        PipelineFrames.onRenderLevelStage(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
        GpuJobsTest.draw(frames, null, null);
        PipelineFrames.onRenderLevelStage(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES));
        PipelineFrames.onRenderLevelStage(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
        GpuJobsTest.finishFrame();
    }

    @Test
    void transformFeedbackWritesIrisEntityVerticesAsTheBufferBuilderDoesUnderThePack() {
        assertNotNull(IrisGpuBridge.activeBridge());
        // With the direct path on, the same run checks the patched program's inputs against those vertices.
        GpuParityProbe.verify();
    }

    @Test
    void thePatchedPackProgramDrawsTheGunStraightFromThePalette() {
        GpuGunRenderer.use(GpuGunRenderer.Mode.DIRECT);
        List<ItemFrame> frames = List.of(GpuJobsTest.frame(GpuJobsTest.gun("tacz:ak47"), 0));
        levelFrame(frames);
        levelFrame(frames);
        assertTrue(GpuGunRenderer.diagnostics().contains("irisGpu=true"));
        int program = Iris.getPipeline().getShader("rendertype_entity_cutout").m_108943_();
        assertNotEquals(-1, GL20.glGetUniformLocation(program, "taczt_DirectEnabled"));
        long direct = GpuGunRenderer.directDraws();
        levelFrame(frames);
        assertEquals(1, GpuGunRenderer.directDraws() - direct);
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }

    @Test
    @SuppressWarnings("unchecked")
    void thePassProfilersTimeThePacksPasses() {
        TacztClientBenchmark.start();
        for (int frame = 0; frame < 3; frame++) {
            levelFrame(List.of());
        }
        GL11.glFinish();
        RenderPassProfiler.poll();
        Map<String, Object> passes = (Map<String, Object>) RenderPassProfiler.snapshot().get("passes");
        assertTrue(passes.keySet().containsAll(List.of("iris/shadows", "iris/DEFERRED", "iris/COMPOSITE", "iris/final")), passes::toString);
    }

    /** The hooks the Iris path rests on: the early scope stencil and the depth-target hook. */
    @Nested
    class Rules {
        @Test
        void theEarlyScopeStencilGivesTheMainTargetAStencilBeforeThePipelineIsMade() {
            assertNotNull(Iris.getPipeline());
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, main.m_83980_());
            assertEquals(GL30.GL_DEPTH24_STENCIL8, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }

        @Test
        void theDepthCopiesFollowAMainDepthBufferMadeAfterTheFrameBegan() {
            PipelineFrames.onRenderLevelStage(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
            long synchronizations = IrisDepthSync.synchronizations;
            // Unchanged since the frame began: nothing to bring in line.
            Iris.getPipeline().getRenderTargets().copyPreHandDepth();
            assertEquals(synchronizations, IrisDepthSync.synchronizations);
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            main.createBuffers(main.f_83915_, main.f_83916_);
            Iris.getPipeline().getRenderTargets().copyPreTranslucentDepth();
            Iris.getPipeline().getRenderTargets().copyPreHandDepth();
            assertEquals(synchronizations + 1, IrisDepthSync.synchronizations);
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        }
    }
}

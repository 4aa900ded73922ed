// Stand-in for Oculus (Iris for Forge 1.20.1)'s IrisRenderingPipeline, written from the mod's IrisShadowProfileMixin (renderShadows), its
// plugin's class-file check and what the mod's GPU renderer draws with under a pack: the stand-in's built-in pack, with
// its entity program (made through ShaderCreator from assets/iris/shaders/pack), its render targets, a shadow map,
// and the deferred, composite and final passes. PipelineFrames runs them in each frame.
package net.irisshaders.iris.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The rendering pipeline of the pack in use. */
public class IrisRenderingPipeline {
    private static final int SHADOW_SIZE = 1024;

    private final Map<String, ShaderInstance> programs = new HashMap<>();
    private final RenderTargets renderTargets;
    private final CompositeRenderer deferred;
    private final CompositeRenderer composite;
    private final FinalPassRenderer finalPass;
    private final int shadowTexture;
    private final int shadowFramebuffer;

    public IrisRenderingPipeline() {
        var window = Minecraft.m_91087_().m_91268_();
        renderTargets = new RenderTargets(window.m_85441_(), window.m_85442_());
        deferred = new CompositeRenderer("DEFERRED", renderTargets);
        composite = new CompositeRenderer("COMPOSITE", renderTargets);
        finalPass = new FinalPassRenderer(renderTargets);
        shadowTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, SHADOW_SIZE, SHADOW_SIZE, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        shadowFramebuffer = GL30.glGenFramebuffers();
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, shadowFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, shadowTexture, 0);
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
    }

    /** The pack program standing in for Minecraft's core shader {@code name}: every entity render type draws with gbuffers_entities. */
    public ShaderInstance getShader(String name) {
        return programs.computeIfAbsent(name, key -> {
            try {
                return ShaderCreator.create(key, source("gbuffers_entities.vsh"), source("gbuffers_entities.fsh"), IrisVertexFormats.ENTITY);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static String source(String file) throws IOException {
        try (InputStream in = IrisRenderingPipeline.class.getResourceAsStream("/assets/iris/shaders/pack/" + file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public RenderTargets getRenderTargets() {
        return renderTargets;
    }

    /** Draws the pack's shadow map; the stand-in world casts no shadows, so the pass clears it. */
    public void renderShadows() {
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, shadowFramebuffer);
        GL11.glViewport(0, 0, SHADOW_SIZE, SHADOW_SIZE);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /** After the level: the deferred and composite stages, then the final pass onto the drawn frame. */
    public void finalizeLevelRendering() {
        deferred.renderAll();
        composite.renderAll();
        finalPass.renderFinalPass();
    }
}

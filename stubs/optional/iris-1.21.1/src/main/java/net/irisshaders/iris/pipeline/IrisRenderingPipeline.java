// Stand-in for Iris (1.21.1)'s IrisRenderingPipeline, written from the mod's IrisShadowProfileMixin (renderShadows), its
// plugin's class-file check and IrisGpuBridge's needs: the pack's entity program (compiled through ShaderCreator from
// the stand-in's one built-in pack, iris-standin/gbuffers_entities.vsh and .fsh), its render targets, and the passes
// each frame runs: the shadow pass before the level, then the depth copies, the composite stages and the final pass.
package net.irisshaders.iris.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.gl.texture.DepthBufferFormat;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The rendering pipeline of the pack in use. */
public class IrisRenderingPipeline {
    private final RenderTargets renderTargets = new RenderTargets();
    private final List<CompositeRenderer> composites = List.of(new CompositeRenderer("DEFERRED", renderTargets),
            new CompositeRenderer("COMPOSITE_AND_FINAL", renderTargets));
    private final FinalPassRenderer finalPass = new FinalPassRenderer(renderTargets);
    private final ExtendedShader entities;
    private int shadowFramebuffer;
    private int shadowDepth;

    public IrisRenderingPipeline() {
        try {
            entities = ShaderCreator.create("gbuffers_entities", source("gbuffers_entities.vsh"),
                    source("gbuffers_entities.fsh"), IrisVertexFormats.ENTITY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String source(String name) throws IOException {
        try (InputStream in = IrisRenderingPipeline.class.getResourceAsStream("/iris-standin/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The program the pack draws entities with, in place of the game's entity shaders. */
    public ExtendedShader getEntityShader() {
        return entities;
    }

    public RenderTargets getRenderTargets() {
        return renderTargets;
    }

    /** Before the level: the render targets follow the main target, then the shadow pass. */
    public void beginLevelRendering() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, main.getDepthTextureId());
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        renderTargets.resizeIfNeeded(((Blaze3dRenderTargetExt) main).iris$getDepthBufferVersion(), main.getDepthTextureId(),
                main.width, main.height, DepthBufferFormat.fromGlEnumOrDefault(format), new PackDirectives());
        renderShadows();
    }

    /** After the level: the pack's depth copies, its composite stages and its final pass. */
    public void finalizeLevelRendering() {
        renderTargets.copyPreTranslucentDepth();
        renderTargets.copyPreHandDepth();
        composites.forEach(CompositeRenderer::renderAll);
        finalPass.renderFinalPass();
    }

    /** Draws the pack's shadow map: the stand-in level casts no shadow, so the map is only cleared. */
    public void renderShadows() {
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        if (shadowFramebuffer == 0) {
            shadowDepth = RenderTargets.texture(GL30.GL_DEPTH_COMPONENT32F, 256, 256);
            shadowFramebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, shadowFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, shadowDepth, 0);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, shadowFramebuffer);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
    }

    /** A full-screen pass of the stand-in pack: the colour of one framebuffer copied into another, at the targets' size. */
    static void copyColor(int from, int to, RenderTargets targets) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to);
        GL30.glBlitFramebuffer(0, 0, targets.width(), targets.height(), 0, 0, targets.width(), targets.height(),
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    /** The main render target, whose colour the full-screen passes read and write. */
    static int mainFramebuffer() {
        return Minecraft.getInstance().getMainRenderTarget().frameBufferId;
    }
}

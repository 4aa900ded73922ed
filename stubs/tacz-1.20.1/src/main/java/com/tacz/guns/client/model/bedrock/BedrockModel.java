// Stand-in for the gun mod's BedrockModel (a tree of bones drawn with one render type), written from the mod's callers.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.IFunctionalRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

public class BedrockModel {
    protected final List<BedrockPart> roots;
    /** Functional renderers that asked to run after the bones of the current render. */
    private final List<IFunctionalRenderer> delegates = new ArrayList<>();

    public BedrockModel(List<BedrockPart> roots) {
        this.roots = roots;
    }

    public List<BedrockPart> getRoots() {
        return roots;
    }

    public BedrockPart getPart(String name) {
        return find(roots, name);
    }

    private static BedrockPart find(List<BedrockPart> parts, String name) {
        for (BedrockPart part : parts) {
            BedrockPart found = part.name.equals(name) ? part : find(part.children, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void delegateRender(IFunctionalRenderer renderer) {
        delegates.add(renderer);
    }

    /** Draws every root bone into the render type's buffer, then runs the delegated renderers. */
    public void render(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        render(poseStack, transformType, renderType, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * As above, with every vertex tinted by the colour: the bones' geometry, the flush of the render type's batch, then
     * the delegated renderers.
     */
    public void render(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay,
                       float red, float green, float blue, float alpha) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(renderType);
        for (BedrockPart part : roots) {
            part.render(poseStack, transformType, consumer, light, overlay, red, green, blue, alpha);
        }
        buffers.m_109912_(renderType);
        renderDelegates(poseStack, transformType, renderType, light, overlay);
    }

    /**
     * Runs the functional renderers that asked, during the bones' pass, to draw after it, into the render type's
     * buffer as it is then (the bones' batch may have been drawn in between).
     */
    protected void renderDelegates(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        if (delegates.isEmpty()) {
            return;
        }
        VertexConsumer consumer = Minecraft.m_91087_().m_91269_().m_110104_().m_6299_(renderType);
        List<IFunctionalRenderer> pending = new ArrayList<>(delegates);
        delegates.clear();
        for (IFunctionalRenderer renderer : pending) {
            renderer.render(poseStack, consumer, transformType, light, overlay);
        }
    }
}

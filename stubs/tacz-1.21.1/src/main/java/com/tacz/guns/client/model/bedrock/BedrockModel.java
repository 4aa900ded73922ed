// Stand-in for the gun mod's (1.21.1 build) BedrockModel: root bones, a name index, and draws deferred until the bones are done.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.IFunctionalRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

public class BedrockModel {
    protected final List<BedrockPart> roots;
    /** Every bone by name (the first one wins on duplicates). */
    protected final Map<String, BedrockPart> parts = new HashMap<>();
    private final List<IFunctionalRenderer> delegateRenders = new ArrayList<>();

    public BedrockModel(List<BedrockPart> roots) {
        this.roots = roots;
        roots.forEach(this::index);
    }

    private void index(BedrockPart part) {
        parts.putIfAbsent(part.name, part);
        part.children.forEach(this::index);
    }

    public BedrockPart getPart(String name) {
        return parts.get(name);
    }

    public void render(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int light, int overlay) {
        renderBones(poseStack, context, Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType),
                light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        renderDelegates(poseStack, context, renderType, light, overlay);
    }

    /** The deferred draws take the type's buffer anew, as its batch may have been drawn (ended) since the bones. */
    protected void renderDelegates(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int light, int overlay) {
        renderDelegates(poseStack, context, Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType), light, overlay);
    }

    /** Draws every root bone, then the draws the bones deferred, in the order they were queued. */
    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
                       float red, float green, float blue, float alpha) {
        renderBones(poseStack, context, consumer, light, overlay, red, green, blue, alpha);
        renderDelegates(poseStack, context, consumer, light, overlay);
    }

    private void renderBones(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
                             float red, float green, float blue, float alpha) {
        for (BedrockPart root : roots) {
            root.render(poseStack, context, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    private void renderDelegates(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay) {
        List<IFunctionalRenderer> deferred = List.copyOf(delegateRenders);
        delegateRenders.clear();
        for (IFunctionalRenderer render : deferred) {
            render.render(poseStack, consumer, context, light, overlay);
        }
    }

    /** Queues a draw for after all bones; functional bones use it to draw with a captured pose. */
    public void delegateRender(IFunctionalRenderer render) {
        delegateRenders.add(render);
    }
}

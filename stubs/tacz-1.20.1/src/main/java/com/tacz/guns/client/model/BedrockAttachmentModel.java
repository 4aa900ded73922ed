// Stand-in for the gun mod's BedrockAttachmentModel (attachment model; scopes and sights draw their lens bones separately), written from the mod's callers.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockAttachmentModel extends BedrockModel {
    /** Bone paths from a root to the scope body, the ocular (lens) and the sight division; null when absent. */
    private final List<BedrockPart> scopeBodyPath;
    private final List<BedrockPart> ocularPath;
    private final List<BedrockPart> divisionPath;

    /** Bones named "scope_body", "ocular" and "division" are drawn only through their own passes. */
    public BedrockAttachmentModel(List<BedrockPart> roots) {
        super(roots);
        this.scopeBodyPath = path(roots, "scope_body");
        this.ocularPath = path(roots, "ocular");
        this.divisionPath = path(roots, "division");
        for (List<BedrockPart> path : List.of(nonNull(scopeBodyPath), nonNull(ocularPath), nonNull(divisionPath))) {
            if (!path.isEmpty()) {
                path.get(path.size() - 1).visible = false;
            }
        }
    }

    public boolean isScope() {
        return ocularPath != null;
    }

    public boolean isSight() {
        return divisionPath != null;
    }

    public void render(ItemStack attachmentItem, ItemStack gunItem, PoseStack poseStack, ItemDisplayContext transformType,
                       RenderType renderType, int light, int overlay) {
        if (isScope() && isSight()) {
            renderBoth(poseStack, transformType, renderType, light, overlay);
        } else if (isScope()) {
            renderScope(poseStack, transformType, renderType, light, overlay);
        } else if (isSight()) {
            renderSight(poseStack, transformType, renderType, light, overlay);
        } else {
            render(poseStack, transformType, renderType, light, overlay);
        }
    }

    public void renderScope(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        render(poseStack, transformType, renderType, light, overlay);
        if (scopeBodyPath != null) {
            renderTempPart(poseStack, transformType, renderType, light, overlay, scopeBodyPath);
        }
        renderOcularStencil(poseStack, transformType, renderType, light, overlay);
    }

    public void renderSight(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        render(poseStack, transformType, renderType, light, overlay);
        renderTempPart(poseStack, transformType, renderType, light, overlay, divisionPath);
    }

    public void renderBoth(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        renderScope(poseStack, transformType, renderType, light, overlay);
        renderTempPart(poseStack, transformType, renderType, light, overlay, divisionPath);
    }

    /** The lens: marks where the scope view shows through (drawn as its own temporary part). */
    public void renderOcularStencil(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        renderTempPart(poseStack, transformType, renderType, light, overlay, ocularPath);
    }

    /**
     * Draws the last bone of the path under the transforms of the bones before it and flushes its
     * render type at once, before the pose is popped.
     */
    public void renderTempPart(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType, int light, int overlay,
                               List<BedrockPart> parts) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        poseStack.m_85836_();
        for (int i = 0; i < parts.size() - 1; i++) {
            parts.get(i).translateAndRotateAndScale(poseStack);
        }
        BedrockPart part = parts.get(parts.size() - 1);
        VertexConsumer consumer = buffers.m_6299_(renderType);
        part.visible = true;
        part.render(poseStack, transformType, consumer, light, overlay);
        part.visible = false;
        buffers.m_109912_(renderType);
        poseStack.m_85849_();
    }

    private static List<BedrockPart> nonNull(List<BedrockPart> path) {
        return path == null ? List.of() : path;
    }

    private static List<BedrockPart> path(List<BedrockPart> parts, String name) {
        for (BedrockPart part : parts) {
            if (part.name.equals(name)) {
                return new ArrayList<>(List.of(part));
            }
            List<BedrockPart> below = path(part.children, name);
            if (below != null) {
                below.add(0, part);
                return below;
            }
        }
        return null;
    }
}

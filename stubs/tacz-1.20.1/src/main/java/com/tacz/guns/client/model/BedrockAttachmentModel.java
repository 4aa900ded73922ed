// Stand-in for the gun mod's BedrockAttachmentModel (attachment model; scopes and sights draw their lens bones separately, lasers
// their beam while the accelerated-rendering mod draws), written from the mod's callers.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.ar.ARCompat;
import com.tacz.guns.compat.ar.ARCompatImpl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockAttachmentModel extends BedrockModel {
    /** Bone paths from a root to the scope body, the ocular (lens) and the sight division; null when absent. */
    private final List<BedrockPart> scopeBodyPath;
    private final List<BedrockPart> ocularPath;
    private final List<BedrockPart> divisionPath;
    /** Bone path to a laser's beam origin ("laser_beam"), the beam running from it along -z; null when absent. */
    private final List<BedrockPart> laserBeamPath;

    /** Bones named "scope_body", "ocular" and "division" are drawn only through their own passes. */
    public BedrockAttachmentModel(List<BedrockPart> roots) {
        super(roots);
        this.scopeBodyPath = path(roots, "scope_body");
        this.ocularPath = path(roots, "ocular");
        this.divisionPath = path(roots, "division");
        this.laserBeamPath = path(roots, "laser_beam");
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
        if (laserBeamPath != null && ARCompat.shouldAccelerate()) {
            renderLaserBeam(poseStack, light, overlay);
        }
    }

    /** A red beam, 8 blocks long and fading out, from the beam bone, through the accelerated-rendering compat. */
    private void renderLaserBeam(PoseStack poseStack, int light, int overlay) {
        poseStack.m_85836_();
        for (BedrockPart part : laserBeamPath) {
            part.translateAndRotateAndScale(poseStack);
        }
        VertexConsumer consumer = Minecraft.m_91087_().m_91269_().m_110104_()
                .m_6299_(RenderType.m_110473_(new ResourceLocation("tacz", "textures/entity/laser_beam.png")));
        ARCompatImpl.renderLaser(poseStack, consumer, 8.0F, 0.02F, 0xFF0000, true, light, overlay);
        poseStack.m_85849_();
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

// Stand-in for the gun mod's (1.21.1 build) BedrockAttachmentModel: an attachment model; scopes and sights draw their lens
// bones apart from the body, lasers their beam while Accelerated Rendering draws.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.ar.ARCompat;
import com.tacz.guns.compat.ar.ARCompatImpl;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockAttachmentModel extends BedrockModel {
    /** Bone paths from a root down to the scope lens, the sight reticle and a laser's beam origin (the beam runs along +z); null when absent. */
    private final List<BedrockPart> scopeViewPath;
    private final List<BedrockPart> sightPath;
    private final List<BedrockPart> laserBeamPath;

    public BedrockAttachmentModel(List<BedrockPart> roots, List<BedrockPart> scopeViewPath, List<BedrockPart> sightPath,
                                  List<BedrockPart> laserBeamPath) {
        super(roots);
        this.scopeViewPath = scopeViewPath;
        this.sightPath = sightPath;
        this.laserBeamPath = laserBeamPath;
        // Lens bones are drawn only on their own, through renderTempPart.
        if (scopeViewPath != null) {
            scopeViewPath.get(scopeViewPath.size() - 1).visible = false;
        }
        if (sightPath != null) {
            sightPath.get(sightPath.size() - 1).visible = false;
        }
    }

    public void render(ItemStack attachmentItem, ItemStack gunItem, PoseStack poseStack, ItemDisplayContext context,
                       RenderType renderType, int light, int overlay) {
        if (scopeViewPath != null && sightPath != null) {
            renderBoth(poseStack, context, renderType, light, overlay);
        } else if (scopeViewPath != null) {
            renderScope(poseStack, context, renderType, light, overlay);
        } else if (sightPath != null) {
            renderSight(poseStack, context, renderType, light, overlay);
        } else {
            render(poseStack, context, renderType, light, overlay);
        }
        if (laserBeamPath != null && ARCompat.shouldAccelerate()) {
            renderLaserBeam(poseStack, light, overlay);
        }
    }

    /** A red beam, 8 blocks long and fading out, from the beam bone, through Accelerated Rendering's compat. */
    private void renderLaserBeam(PoseStack poseStack, int light, int overlay) {
        poseStack.pushPose();
        for (BedrockPart part : laserBeamPath) {
            part.translateAndRotateAndScale(poseStack);
        }
        ARCompatImpl.renderLaser(poseStack, Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(
                RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("tacz", "textures/entity/laser_beam.png"))),
                8.0F, 0.02F, true, 0xFFFF0000, light, overlay);
        poseStack.popPose();
    }

    public void renderScope(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int light, int overlay) {
        renderOcularStencil(poseStack, context, renderType, light, overlay);
        render(poseStack, context, renderType, light, overlay);
    }

    public void renderSight(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int light, int overlay) {
        renderTempPart(poseStack, context, renderType, light, overlay, sightPath);
        render(poseStack, context, renderType, light, overlay);
    }

    public void renderBoth(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int light, int overlay) {
        renderOcularStencil(poseStack, context, renderType, light, overlay);
        renderTempPart(poseStack, context, renderType, light, overlay, sightPath);
        render(poseStack, context, renderType, light, overlay);
    }

    /** The lens area: the scope view bone, which masks where the magnified view shows. */
    public void renderOcularStencil(PoseStack poseStack, ItemDisplayContext context, RenderType renderType,
                                    int light, int overlay) {
        renderTempPart(poseStack, context, renderType, light, overlay, scopeViewPath);
    }

    /** Draws the last bone of the path with the transforms of every bone on the path. */
    public void renderTempPart(PoseStack poseStack, ItemDisplayContext context, RenderType renderType,
                               int light, int overlay, List<BedrockPart> partPath) {
        poseStack.pushPose();
        for (BedrockPart part : partPath) {
            part.translateAndRotateAndScale(poseStack);
        }
        partPath.get(partPath.size() - 1).compile(poseStack.last(),
                Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType),
                light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.popPose();
    }
}

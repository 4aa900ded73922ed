// Stand-in for the gun mod's (1.21.1 build) AttachmentRender: the functional renderer of an attachment slot bone. It captures
// the bone pose and draws the installed attachment after the gun's bones.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.renderer.item.AttachmentItemRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class AttachmentRender implements IFunctionalRenderer {
    private final BedrockGunModel model;
    private final AttachmentType type;

    public AttachmentRender(BedrockGunModel model, AttachmentType type) {
        this.model = model;
        this.type = type;
    }

    /** Draws the attachment's model, or the slot placeholder when the client has no index for it. */
    public static void renderAttachment(ItemStack itemStack, ItemStack gunItemStack, PoseStack poseStack,
                                        ItemDisplayContext context, int light, int overlay) {
        poseStack.translate(0.0, -1.5, 0.0);
        if (!(itemStack.getItem() instanceof IAttachment attachment)) {
            return;
        }
        ResourceLocation id = attachment.getAttachmentId(itemStack);
        TimelessAPI.getClientAttachmentIndex(id).ifPresentOrElse(index -> {
            BedrockAttachmentModel attachmentModel = index.getAttachmentModel();
            ResourceLocation texture = index.getModelTexture();
            if (attachmentModel != null && texture != null) {
                attachmentModel.render(itemStack, gunItemStack, poseStack, context, RenderType.entityCutout(texture),
                        light, overlay);
            }
        }, () -> AttachmentItemRenderer.SLOT_ATTACHMENT_MODEL.renderToBuffer(poseStack,
                Minecraft.getInstance().renderBuffers().bufferSource()
                        .getBuffer(RenderType.entityTranslucent(MissingTextureAtlasSprite.getLocation())),
                light, overlay, -1));
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer consumer, ItemDisplayContext context, int light, int overlay) {
        ItemStack gunItem = model.getCurrentGunItem();
        if (!(gunItem.getItem() instanceof IGun gun)) {
            return;
        }
        // An empty slot defers nothing.
        if (gun.getAttachment(gunItem, type).isEmpty()) {
            return;
        }
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        Matrix3f normal = new Matrix3f(poseStack.last().normal());
        model.delegateRender((deferredStack, deferredConsumer, deferredContext, deferredLight, deferredOverlay) -> {
            ItemStack attachmentItem = gun.getAttachment(gunItem, type);
            if (attachmentItem.isEmpty()) {
                return;
            }
            PoseStack attachmentStack = new PoseStack();
            attachmentStack.last().pose().set(pose);
            attachmentStack.last().normal().set(normal);
            renderAttachment(attachmentItem, gunItem, attachmentStack, deferredContext, deferredLight, deferredOverlay);
        });
    }
}

// Stand-in for the gun mod's AttachmentRender (draws the attachment mounted on a gun's slot bone), written from the mod's callers.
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
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.util.RenderDistance;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.tuple.Pair;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class AttachmentRender implements IFunctionalRenderer {
    private final BedrockGunModel bedrockGunModel;
    private final AttachmentType type;

    public AttachmentRender(BedrockGunModel bedrockGunModel, AttachmentType type) {
        this.bedrockGunModel = bedrockGunModel;
        this.type = type;
    }

    /**
     * Keeps the slot bone's pose and draws the attachment after the gun's bones, from a fresh pose
     * stack holding that pose. (The lambdas below are lambda$render$0, $1 and $2, in this order.)
     */
    @Override
    public void render(PoseStack poseStack, VertexConsumer vertexBuffer, ItemDisplayContext transformType, int light, int overlay) {
        ItemStack attachmentItem = Optional.ofNullable(bedrockGunModel.getCurrentAttachmentItem().get(type))
                .filter(stack -> !stack.m_41619_())
                .orElse(null);
        if (attachmentItem == null) {
            return;
        }
        ItemStack gunItem = Optional.ofNullable(bedrockGunModel.getCurrentGunItem())
                .filter(stack -> IGun.getIGunOrNull(stack) != null)
                .orElse(null);
        if (gunItem == null) {
            return;
        }
        Matrix3f normal = new Matrix3f(poseStack.m_85850_().m_252943_());
        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        bedrockGunModel.delegateRender((poseStack1, vertexBuffer1, transformType1, light1, overlay1) -> {
            PoseStack renderStack = new PoseStack();
            renderStack.m_85850_().m_252943_().set(normal);
            renderStack.m_85850_().m_252922_().set(pose);
            // Skipped if the slot was emptied between the bone pass and this deferred pass.
            if (bedrockGunModel.getCurrentAttachmentItem().get(type) == attachmentItem) {
                renderAttachment(attachmentItem, gunItem, renderStack, transformType, light, overlay);
            }
        });
    }

    /**
     * Draws an attachment item: its model (or its low-detail model when far away and not in first
     * person) with its texture; an unknown attachment id draws the slot model with the missing texture.
     */
    public static void renderAttachment(ItemStack attachmentItemStack, ItemStack gunItemStack, PoseStack poseStack,
                                        ItemDisplayContext type, int light, int overlay) {
        poseStack.m_85837_(0, -1.5, 0);
        if (!(attachmentItemStack.m_41720_() instanceof IAttachment attachment)) {
            return;
        }
        ResourceLocation attachmentId = attachment.getAttachmentId(attachmentItemStack);
        Optional<ClientAttachmentIndex> indexOptional = TimelessAPI.getClientAttachmentIndex(attachmentId);
        if (indexOptional.isPresent()) {
            ClientAttachmentIndex index = indexOptional.get();
            BedrockAttachmentModel model = index.getAttachmentModel();
            ResourceLocation texture = index.getModelTexture();
            if (model == null || texture == null) {
                return;
            }
            Pair<BedrockAttachmentModel, ResourceLocation> lod = index.getLodModel();
            if (lod != null && !RenderDistance.inRenderHighPolyModelDistance(poseStack) && !type.m_269069_()) {
                model = lod.getLeft();
                texture = lod.getRight();
            }
            model.render(attachmentItemStack, gunItemStack, poseStack, type, RenderType.m_110452_(texture), light, overlay);
        } else {
            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(MissingTextureAtlasSprite.m_118071_()));
            AttachmentItemRenderer.SLOT_ATTACHMENT_MODEL.m_7695_(poseStack, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}

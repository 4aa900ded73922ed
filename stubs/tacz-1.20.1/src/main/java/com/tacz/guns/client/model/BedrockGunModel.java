// Stand-in for the gun mod's BedrockGunModel (a gun model whose slot and hand bones render attachments and hands), written from the mod's callers.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.AttachmentRender;
import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockGunModel extends BedrockModel {
    private final EnumMap<AttachmentType, ItemStack> currentAttachmentItem = new EnumMap<>(AttachmentType.class);
    private ItemStack currentGunItem;

    /** Functional bones named "<slot>_pos", "lefthand_pos" and "righthand_pos" get their renderers. */
    public BedrockGunModel(List<BedrockPart> roots) {
        super(roots);
        for (AttachmentType type : AttachmentType.values()) {
            if (type != AttachmentType.NONE && getPart(type.name().toLowerCase(Locale.ROOT) + "_pos") instanceof FunctionalBedrockPart part) {
                part.functionalRenderer = new AttachmentRender(this, type);
            }
        }
        if (getPart("lefthand_pos") instanceof FunctionalBedrockPart part) {
            part.functionalRenderer = new LeftHandRender(this);
        }
        if (getPart("righthand_pos") instanceof FunctionalBedrockPart part) {
            part.functionalRenderer = new RightHandRender(this);
        }
    }

    public ItemStack getCurrentGunItem() {
        return currentGunItem;
    }

    public EnumMap<AttachmentType, ItemStack> getCurrentAttachmentItem() {
        return currentAttachmentItem;
    }

    /** Remembers the gun and its attachments for the functional renderers, then draws the bones. */
    public void render(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        currentGunItem = gunItem;
        currentAttachmentItem.clear();
        IGun gun = IGun.getIGunOrNull(gunItem);
        if (gun != null) {
            for (AttachmentType type : AttachmentType.values()) {
                ItemStack attachment = gun.getAttachment(gunItem, type);
                if (!attachment.m_41619_()) {
                    currentAttachmentItem.put(type, attachment);
                }
            }
        }
        super.render(poseStack, transformType, renderType, light, overlay);
    }
}

// Stand-in for the gun mod's (1.21.1 build) BedrockGunModel: a gun model whose named functional bones draw the hands and the
// attachments.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.AttachmentRender;
import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * This stub binds renderers only to the two hand bones and the scope and laser slot bones, while
 * the gun mod's model also binds bones for its other attachment slots, such as muzzle, grip and
 * stock.
 */
public class BedrockGunModel extends BedrockModel {
    private ItemStack currentGunItem = ItemStack.EMPTY;

    /** Bones named lefthand_pos, righthand_pos, scope_pos and laser_pos, when functional, get their renderers. */
    public BedrockGunModel(List<BedrockPart> roots) {
        super(roots);
        AttachmentRender scope = new AttachmentRender(this, AttachmentType.SCOPE);
        AttachmentRender laser = new AttachmentRender(this, AttachmentType.LASER);
        bind("lefthand_pos", (poseStack, consumer, context, light, overlay) ->
                LeftHandRender.render(this, poseStack, context, light, overlay));
        bind("righthand_pos", (poseStack, consumer, context, light, overlay) ->
                RightHandRender.render(this, poseStack, context, light, overlay));
        bind("scope_pos", (poseStack, consumer, context, light, overlay) ->
                scope.render(poseStack, consumer, context, light, overlay));
        bind("laser_pos", (poseStack, consumer, context, light, overlay) ->
                laser.render(poseStack, consumer, context, light, overlay));
    }

    private void bind(String name, IFunctionalRenderer renderer) {
        if (getPart(name) instanceof FunctionalBedrockPart part) {
            part.functionalRenderer = renderer;
        }
    }

    public ItemStack getCurrentGunItem() {
        return currentGunItem;
    }

    public void render(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext context, RenderType renderType,
                       int light, int overlay) {
        currentGunItem = gunItem;
        render(poseStack, context, renderType, light, overlay);
    }
}

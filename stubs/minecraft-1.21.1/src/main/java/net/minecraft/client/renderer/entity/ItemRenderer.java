// Stand-in for Minecraft 1.21.1's ItemRenderer (Mojang names): draws an item stack in a display context. Only items
// with a custom renderer (a mod's BlockEntityWithoutLevelRenderer, as the gun mod's guns) are drawn; the vanilla item
// models are not part of the stand-in.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** The stack centred on the pose's origin, as the item's renderer draws into the unit block from (0, 0, 0). */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                             MultiBufferSource buffers, Level level, int seed) {
        BlockEntityWithoutLevelRenderer renderer = stack.isEmpty() ? null : StandInClient.ITEM_RENDERERS.get(stack.getItem());
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        renderer.renderByItem(stack, context, poseStack, buffers, light, overlay);
        poseStack.popPose();
    }
}

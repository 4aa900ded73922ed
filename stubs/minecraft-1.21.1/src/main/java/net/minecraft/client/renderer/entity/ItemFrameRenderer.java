// Stand-in for Minecraft 1.21.1's ItemFrameRenderer (Mojang names): draws the framed item (no frame model in the
// stand-in) through the item's renderer in the FIXED display context, turned to the frame's facing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T> {
    public ItemFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        ItemStack item = entity.getItem();
        BlockEntityWithoutLevelRenderer renderer = StandInClient.ITEM_RENDERERS.get(item.getItem());
        if (item.isEmpty() || renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - 90.0F * (entity.getDirection().getStepZ() + 1)));
        poseStack.translate(-0.5F, -0.5F, 0.4375F - 0.5F);
        renderer.renderByItem(item, ItemDisplayContext.FIXED, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}

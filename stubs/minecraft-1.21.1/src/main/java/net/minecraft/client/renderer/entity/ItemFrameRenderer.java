// Stand-in for Minecraft 1.21.1's ItemFrameRenderer (Mojang names): draws the item a frame holds, turned to face out
// of the block it hangs on, half size, through the item renderer in the FIXED display context. The pose arrives at
// the frame's position (relative to the camera), as the entity render dispatcher hands it over.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer = new ItemRenderer();

    public ItemFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        ItemStack item = entity.getItem();
        if (item.isEmpty()) return;
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(Math.atan2(entity.getDirection().getStepX(), entity.getDirection().getStepZ()))));
        poseStack.scale(0.5F, 0.5F, 0.5F);
        itemRenderer.renderStatic(item, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, poseStack, buffers, entity.level(), 0);
        poseStack.popPose();
    }
}

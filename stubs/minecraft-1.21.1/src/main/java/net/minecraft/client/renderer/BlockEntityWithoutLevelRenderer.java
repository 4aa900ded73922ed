// Stand-in for Minecraft 1.21.1's BlockEntityWithoutLevelRenderer (Mojang names): the base of custom item renderers.
// The vanilla items it draws are not part of the stand-in, so the base renderByItem draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer() {
    }

    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers,
                             int packedLight, int packedOverlay) {
    }
}

// Stand-in for Minecraft 1.20.1's BlockEntityWithoutLevelRenderer (SRG member names), written for the gun
// mod stand-in's item renderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    /** renderByItem(stack, context, pose, buffers, light, overlay) */
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}

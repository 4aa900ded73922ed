// Stand-in for Minecraft 1.20.1's ItemRenderer (SRG member names), written from the item frame renderer's call: draws
// an item in a display context through the item's own renderer (the BlockEntityWithoutLevelRenderer a mod registered).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** renderStatic(stack, context, light, overlay, pose, buffers, level, seed) */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
        BlockEntityWithoutLevelRenderer renderer = stack.m_41619_() ? null : StandInClient.ITEM_RENDERERS.get(stack.m_41720_());
        if (renderer != null) {
            renderer.m_108829_(stack, context, pose, buffers, light, overlay);
        }
    }
}

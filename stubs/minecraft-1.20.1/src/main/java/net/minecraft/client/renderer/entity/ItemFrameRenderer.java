// Stand-in for Minecraft 1.20.1's ItemFrameRenderer (SRG member names): draws the frame's item in the FIXED display
// context through the item renderer, half a block in front of the frame's wall.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemFrameRenderer {
    private final ItemRenderer itemRenderer;

    public ItemFrameRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** render(frame, yaw, partial tick, pose, buffers, light) */
    public void m_7392_(ItemFrame frame, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        ItemStack item = frame.m_31822_();
        if (item.m_41619_()) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, 0.4375);
        pose.m_85841_(0.5F, 0.5F, 0.5F);
        itemRenderer.m_269128_(item, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_, pose, buffers, frame.m_9236_(), 0);
        pose.m_85849_();
    }
}

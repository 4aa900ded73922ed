// Stand-in for Minecraft 1.21.1's GuiGraphics (Mojang names), written from the mod's callers. Glyphs are not
// drawn by the stand-in; drawString returns where the text ends, as vanilla does. Items are drawn through their renderer.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public int drawString(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    /** Draws an item at a GUI position through its renderer, in the GUI display context, 16 pixels to a block. */
    public void renderItem(ItemStack stack, int x, int y) {
        BlockEntityWithoutLevelRenderer renderer = StandInClient.ITEM_RENDERERS.get(stack.getItem());
        if (stack.isEmpty() || renderer == null) {
            return;
        }
        PoseStack pose = new PoseStack();
        pose.translate(x + 8.0F, y + 8.0F, 150.0F);
        pose.scale(16.0F, -16.0F, 16.0F);
        pose.translate(-0.5F, -0.5F, -0.5F);
        renderer.renderByItem(stack, ItemDisplayContext.GUI, pose, Minecraft.getInstance().renderBuffers().bufferSource(),
                0xF000F0, OverlayTexture.NO_OVERLAY);
    }

    /** The GUI's size: the window's, or vanilla's default window size when running without one. */
    public int guiWidth() {
        Window window = Minecraft.getInstance().getWindow();
        return window == null ? 854 : window.getWidth();
    }

    public int guiHeight() {
        Window window = Minecraft.getInstance().getWindow();
        return window == null ? 480 : window.getHeight();
    }
}

// Stand-in for the gun mod's (1.21.1 build) GunHudOverlay: the HUD line with the held gun's ammo count.
package com.tacz.guns.client.gui.overlay;

import com.tacz.guns.api.item.IGun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class GunHudOverlay {
    /** Draws the held gun's ammo count and id at the lower right of the window. */
    public void render(GuiGraphics graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        ItemStack stack = mc.player.getMainHandItem();
        if (!(stack.getItem() instanceof IGun gun)) {
            return;
        }
        int x = graphics.guiWidth() - 120;
        int y = graphics.guiHeight() - 50;
        graphics.drawString(mc.font, gun.getCurrentAmmoCount(stack) + "  " + gun.getGunId(stack), x, y, 0xFFFFFF);
    }
}

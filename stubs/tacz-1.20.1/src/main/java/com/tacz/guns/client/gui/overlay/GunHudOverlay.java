// Stand-in for the gun mod's GunHudOverlay (the ammo read-out at the bottom right of the screen), written from the mod's callers.
package com.tacz.guns.client.gui.overlay;

import com.tacz.guns.api.item.IGun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public class GunHudOverlay {
    /** Draws "<rounds in gun>" (magazine plus chamber) for the held gun. */
    public void render(GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        ItemStack stack = player.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return;
        }
        int rounds = gun.getCurrentAmmoCount(stack) + (gun.hasBulletInBarrel(stack) ? 1 : 0);
        graphics.m_280488_(mc.f_91062_, String.valueOf(rounds), width - 70, height - 43, 0xFFFFFF);
    }
}

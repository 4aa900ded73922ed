// Stand-in for the gun mod's (1.21.1 build) GunRefitScreen: the screen where attachments are fitted to the held gun.
package com.tacz.guns.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class GunRefitScreen extends Screen {
    public GunRefitScreen() {
        super(Component.literal("Gun Refit"));
    }

    /** The preview: the held gun, in the middle of the screen. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            graphics.renderItem(player.getMainHandItem(), graphics.guiWidth() / 2 - 8, graphics.guiHeight() / 2 - 8);
        }
    }
}

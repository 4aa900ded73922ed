// Stand-in for the gun mod's (1.21.1 build) GunRefitScreen: the screen where attachments are fitted to the held gun; while
// it is open the first-person gun is shown from the refit view (FirstPersonRenderGunEvent, RefitTransform).
package com.tacz.guns.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GunRefitScreen extends Screen {
    public GunRefitScreen() {
        super(Component.literal("Gun Refit"));
    }
}

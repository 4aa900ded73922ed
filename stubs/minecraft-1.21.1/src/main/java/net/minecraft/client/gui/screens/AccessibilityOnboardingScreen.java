// Stand-in for Minecraft 1.21.1's AccessibilityOnboardingScreen (Mojang names), written from the mod's callers:
// the first-launch screen; closing it goes on to the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.literal("Accessibility onboarding"));
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(new TitleScreen());
    }
}

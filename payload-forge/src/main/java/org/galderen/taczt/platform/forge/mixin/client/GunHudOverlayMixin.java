/*
 * Adds a second HUD line under the drawString(Font, String, int, int, int) calls in
 * GunHudOverlay.render. It shows this mod's version, read from the Forge mod list and then held in
 * static fields.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.gui.overlay.GunHudOverlay;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = GunHudOverlay.class, remap = false)
public abstract class GunHudOverlayMixin {

    // Draws the original version text slightly lower and adds this mod's version below it
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)I"), require = 1, remap = true)
    private int taczt$drawTweaksVersion(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        // No ordinal is set, so every matching drawString in render is redirected. The first
        // string moves down by 2, and its width is what the caller gets back.
        int width = graphics.m_280488_(font, text, x, y + 2, color);
        // The extra line sits 12 pixels below the shifted first line (y + 2 versus y + 14).
        graphics.m_280488_(font, taczt$versionLabel(), x, y + 14, color);
        return width;
    }

    @Unique
    private static String taczt$version;
    @Unique
    private static String taczt$versionLabel;

    @Unique
    private static String taczt$version() {
        // The first call queries the mod list for the mod id taczaccelerated; later calls reuse
        // the stored string while it is non-null.
        if (taczt$version == null) {
            taczt$version = ModList.get().getModFileById("taczaccelerated").versionString();
        }
        return taczt$version;
    }

    @Unique
    private static String taczt$versionLabel() {
        // Built once from the cached version, so each frame's draw avoids string concatenation.
        if (taczt$versionLabel == null) {
            taczt$versionLabel = "[TaCZ:Accel] " + taczt$version();
        }
        return taczt$versionLabel;
    }
}

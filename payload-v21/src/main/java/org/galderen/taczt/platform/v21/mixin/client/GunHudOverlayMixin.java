/*
 * Redirects every GuiGraphics.drawString(Font, String, int, int, int) call inside
 * GunHudOverlay.render. Each call then draws its text two pixels lower and adds a version label
 * twelve pixels below that, in the same colour. The label is built once from the platform's mod
 * version and cached in static fields.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.tacz.guns.client.gui.overlay.GunHudOverlay;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.galderen.taczt.platform.v21.PlatformMods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = GunHudOverlay.class, remap = false)
public abstract class GunHudOverlayMixin {
    @Unique private static String taczt$version;
    @Unique private static String taczt$versionLabel;

    @Redirect(
            method = "render",
            require = 1,
            remap = true,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)I"
            )
    )
    private int taczt$drawTweaksVersion(
            GuiGraphics graphics,
            Font font,
            String text,
            int x,
            int y,
            int color
    ) {
        // The original text moves from y to y + 2, and the label goes at y + 14. For example, a
        // call at y = 10 draws at 12 and 24.
        int width = graphics.drawString(font, text, x, y + 2, color);
        graphics.drawString(font, taczt$versionLabel(), x, y + 14, color);
        // The call's result is the width of the original text, not of the label.
        return width;
    }

    @Unique
    private static String taczt$version() {
        // Queried on first use and cached. If version() returned null, it would be queried again
        // on every call.
        if (taczt$version == null) {
            taczt$version = PlatformMods.get().version();
        }
        return taczt$version;
    }

    @Unique
    private static String taczt$versionLabel() {
        if (taczt$versionLabel == null) {
            // For example, a version of 1.2 yields the label "[TaCZ:Accel] 1.2".
            taczt$versionLabel = "[TaCZ:Accel] " + taczt$version();
        }
        return taczt$versionLabel;
    }
}

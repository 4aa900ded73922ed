/*
 * Replaces the single drawString call in GunHudOverlay.render with two draws: the original text
 * shifted down 2 pixels, and a version label drawn 12 pixels below it in the same colour. The
 * label is built once, on first use, from the PlatformMods version and cached in static fields.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.gui.overlay.GunHudOverlay;

import net.minecraft.class_327;
import net.minecraft.class_332;

import org.galderen.taczt.platform.fabric.v21.PlatformMods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = GunHudOverlay.class, remap = false)
public abstract class GunHudOverlayMixin {
    @Unique
    private static String taczt$version;

    @Unique
    private static String taczt$versionLabel;

    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)I"
            ),
            require = 1,
            remap = true
    )
    private int taczt$drawTweaksVersion(
            class_332 graphics,
            class_327 font,
            String invisibleGunInfo,
            int x,
            int y,
            int color
    ) {
        // Only the original text's width is returned, so the caller's use of the return value is
        // unaffected by the extra label line.
        int width = graphics.method_25303(font, invisibleGunInfo, x, y + 2, color);
        graphics.method_25303(font, taczt$versionLabel(), x, y + 14, color);
        return width;
    }

    @Unique
    private static String taczt$version() {
        // Lazy caching: PlatformMods is queried only on the first call, and later calls reuse the
        // stored string.
        if (taczt$version == null) {
            taczt$version = PlatformMods.get().version();
        }
        return taczt$version;
    }

    @Unique
    private static String taczt$versionLabel() {
        if (taczt$versionLabel == null) {
            // The label is the fixed prefix followed by the cached version string.
            taczt$versionLabel = "[TaCZ:Accel] " + taczt$version();
        }
        return taczt$versionLabel;
    }
}

/*
 * Replaces each BeamRenderContext construction inside ARCompatImpl.renderLaser with a call to
 * AcceleratedBeamContextCache.get. The call receives the same length, width and bullet flag the
 * constructor would have received.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.compat.ar.ARCompatImpl;
import com.tacz.guns.compat.ar.BeamRenderContext;

import org.galderen.taczt.platform.forge.client.AcceleratedBeamContextCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ARCompatImpl.class, remap = false)
public abstract class AcceleratedBeamRendererMixin {
    /**
     * With require = 1, mixin application fails outright if renderLaser has no such constructor
     * call to redirect.
     */
    @Redirect(
            method = "renderLaser",
            at = @At(value = "NEW", target = "Lcom/tacz/guns/compat/ar/BeamRenderContext;"),
            require = 1
    )
    private static BeamRenderContext taczt$reuseBeamContext(float len, float width, boolean bullet) {
        return AcceleratedBeamContextCache.get(len, width, bullet);
    }
}

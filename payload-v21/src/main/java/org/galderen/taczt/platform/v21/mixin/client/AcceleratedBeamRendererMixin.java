/*
 * Replaces the BeamRenderContext construction inside ARCompatImpl.renderLaser with a call to
 * AcceleratedBeamContextCache.get, passing it the same three constructor arguments.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.tacz.guns.compat.ar.ARCompatImpl;
import com.tacz.guns.compat.ar.BeamRenderContext;

import org.galderen.taczt.platform.v21.client.AcceleratedBeamContextCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ARCompatImpl.class, remap = false)
public abstract class AcceleratedBeamRendererMixin {
    /**
     * Setting require = 1 makes mixin loading fail if renderLaser no longer constructs a
     * BeamRenderContext.
     */
    @Redirect(
            method = "renderLaser",
            at = @At(value = "NEW", target = "Lcom/tacz/guns/compat/ar/BeamRenderContext;"),
            require = 1
    )
    private static BeamRenderContext taczt$reuseBeamContext(float r, float g, boolean enableGlint) {
        return AcceleratedBeamContextCache.get(r, g, enableGlint);
    }
}

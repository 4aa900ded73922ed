/*
 * Redirects the BeamRenderContext construction inside ARCompatImpl.renderLaser so that the
 * instance comes from AcceleratedBeamContextCache, looked up by the same z, width and fadeOut
 * arguments the constructor would have received.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.compat.ar.ARCompatImpl;
import com.tacz.guns.compat.ar.BeamRenderContext;

import org.galderen.taczt.platform.fabric.v21.client.AcceleratedBeamContextCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Reuses cached beam contexts instead of constructing a new one for every beam.
@Mixin(value = ARCompatImpl.class, remap = false)
public abstract class AcceleratedBeamRendererMixin {
    /**
     * With require = 1, applying the mixin fails when renderLaser no longer constructs a
     * BeamRenderContext, rather than leaving the beam path unhooked.
     */
    @Redirect(
        method = "renderLaser",
        at =
            @At(
                value = "NEW",
                target = "Lcom/tacz/guns/compat/ar/BeamRenderContext;"
            ),
        require = 1
    )
    private static BeamRenderContext taczt$reuseBeamContext(
        final float z,
        final float width,
        final boolean fadeOut
    ) {
        return AcceleratedBeamContextCache.get(z, width, fadeOut);
    }
}

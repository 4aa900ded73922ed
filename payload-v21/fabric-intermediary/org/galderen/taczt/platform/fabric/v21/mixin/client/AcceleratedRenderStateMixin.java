/*
 * Clears the cached AcceleratedRenderDecision whenever the Accelerated Rendering CoreFeature
 * enters or leaves level, hand or GUI rendering, so a decision made under one rendering state is
 * not reused under another.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import org.galderen.taczt.platform.fabric.v21.client.AcceleratedRenderDecision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
    targets = "com.github.argon4w.acceleratedrendering.core.CoreFeature",
    remap = false
)
public abstract class AcceleratedRenderStateMixin
{
    /**
     * The HEAD injection invalidates before each set or reset body runs; require = 0 tolerates any
     * of the listed methods being absent.
     */
    @Inject(
        method =
            {
                "setRenderingLevel",
                "resetRenderingLevel",
                "setRenderingHand",
                "resetRenderingHand",
                "setRenderingGui",
                "resetRenderingGui"
            },
        at = @At("HEAD"),
        require = 0
    )
    private static void taczt$invalidateDecision(final CallbackInfo callbackInfo)
    {
        AcceleratedRenderDecision.invalidate();
    }
}

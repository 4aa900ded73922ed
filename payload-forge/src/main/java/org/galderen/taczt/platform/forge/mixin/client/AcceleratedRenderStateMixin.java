/*
 * Calls AcceleratedRenderDecision.invalidate at the start of each of six CoreFeature methods that
 * set or reset the level, hand or GUI rendering state. Any change to these states is therefore
 * preceded by an invalidation.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import org.galderen.taczt.platform.forge.client.AcceleratedRenderDecision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.github.argon4w.acceleratedrendering.core.CoreFeature", remap = false)
@Pseudo
public abstract class AcceleratedRenderStateMixin {
    @Inject(
            method = {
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
    private static void taczt$invalidateDecision(CallbackInfo ci) {
        AcceleratedRenderDecision.invalidate();
    }
}

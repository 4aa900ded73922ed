/*
 * Clears AcceleratedRenderDecision at the start of each CoreFeature method that sets or resets the
 * level, hand or GUI rendering state. Any decision made after that point is therefore computed
 * against the new state.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import org.galderen.taczt.platform.v21.client.AcceleratedRenderDecision;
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

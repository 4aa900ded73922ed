/*
 * Times each Iris final-pass render with RenderPassProfiler under the fixed label iris/final.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.FinalPassRenderer", remap = false)
public abstract class IrisFinalProfileMixin {
    /**
     * Holds -1 between passes and the query id while a final pass is being timed.
     */
    @Unique private int taczt$query = -1;

    @Inject(method = "renderFinalPass", at = @At("HEAD"))
    private void taczt$begin(CallbackInfo callback) {
        taczt$query = RenderPassProfiler.begin("iris/final");
    }

    @Inject(method = "renderFinalPass", at = @At("RETURN"))
    private void taczt$end(CallbackInfo callback) {
        // If renderFinalPass throws, this RETURN hook does not run and the begun query is never
        // ended.
        RenderPassProfiler.end(taczt$query);
        taczt$query = -1;
    }
}

/*
 * Wraps every Iris FinalPassRenderer.renderFinalPass call in a RenderPassProfiler query labelled
 * iris/final, storing the returned handle per instance between the head and return hooks.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.FinalPassRenderer", remap = false)
public abstract class IrisFinalProfileMixin {
    @Unique
    private int taczt$query = -1;

    @Inject(method = "renderFinalPass", at = @At("HEAD"))
    private void taczt$begin(CallbackInfo callback) {
        taczt$query = RenderPassProfiler.begin("iris/final");
    }

    @Inject(method = "renderFinalPass", at = @At("RETURN"))
    private void taczt$end(CallbackInfo callback) {
        // Resetting to -1 after end leaves no stale handle for the next pass.
        RenderPassProfiler.end(taczt$query);
        taczt$query = -1;
    }
}

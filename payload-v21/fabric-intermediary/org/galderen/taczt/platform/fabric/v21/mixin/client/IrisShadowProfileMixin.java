/*
 * Wraps each Iris renderShadows call in a profiler query labelled iris/shadows. The HEAD hook
 * opens a query and stores its handle on the pipeline instance, and the RETURN hook closes that
 * handle.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("UnusedMixin")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class IrisShadowProfileMixin {
    /**
     * -1 means no query is open; a real handle is held only between the two hooks of one call.
     */
    @Unique
    private int taczt$query = -1;

    @Inject(method = "renderShadows", at = @At("HEAD"))
    private void taczt$begin(CallbackInfo ci) {
        this.taczt$query = RenderPassProfiler.begin("iris/shadows");
    }

    @Inject(method = "renderShadows", at = @At("RETURN"))
    private void taczt$end(CallbackInfo ci) {
        RenderPassProfiler.end(this.taczt$query);
        // The handle is cleared after it is closed so that it is not reused.
        this.taczt$query = -1;
    }
}

/*
 * Times each Iris shadow pass under the label iris/shadows. The id from RenderPassProfiler.begin
 * is stored in a per-pipeline field between the HEAD and RETURN hooks.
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
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class IrisShadowProfileMixin {
    /**
     * Holds -1 whenever no shadow pass is being timed. A nested renderShadows on the same pipeline
     * would overwrite the open id.
     */
    @Unique private int taczt$query = -1;

    @Inject(method = "renderShadows", at = @At("HEAD"))
    private void taczt$begin(CallbackInfo callback) {
        taczt$query = RenderPassProfiler.begin("iris/shadows");
    }

    @Inject(method = "renderShadows", at = @At("RETURN"))
    private void taczt$end(CallbackInfo callback) {
        // Reset after ending, so the next pass starts from -1.
        RenderPassProfiler.end(taczt$query);
        taczt$query = -1;
    }
}

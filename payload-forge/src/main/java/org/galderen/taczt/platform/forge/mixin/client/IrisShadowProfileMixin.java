/*
 * Wraps Iris shadow rendering in a RenderPassProfiler pair labelled "iris/shadows". The handle
 * from begin is held on the pipeline instance and given to end afterward.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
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
     * -1 while no shadow pass is open. If renderShadows throws, the RETURN hook does not run and
     * the handle stays until the next begin replaces it.
     */
    @Unique
    private int taczt$query = -1;
    @Inject(method = "renderShadows", at = @At("HEAD"))
    private void taczt$begin(final CallbackInfo ci) {
        this.taczt$query = RenderPassProfiler.begin("iris/shadows");
    }
    @Inject(method = "renderShadows", at = @At("RETURN"))
    private void taczt$end(final CallbackInfo ci) {
        // Resetting to -1 after end keeps a stale handle from being reused.
        RenderPassProfiler.end(this.taczt$query);
        this.taczt$query = -1;
    }
}

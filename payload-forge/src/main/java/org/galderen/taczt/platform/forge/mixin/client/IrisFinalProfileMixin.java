/*
 * Wraps the Iris final pass in a RenderPassProfiler pair labelled "iris/final". The handle from
 * begin is stored on the renderer instance, passed to end, and then reset to -1.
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
@Mixin(targets = "net.irisshaders.iris.pipeline.FinalPassRenderer", remap = false)
public abstract class IrisFinalProfileMixin {
    /**
     * -1 while no pass is open. If renderFinalPass throws, the RETURN hook does not run and the
     * stored handle stays until the next begin overwrites it.
     */
    @Unique
    private int taczt$query = -1;
    @Inject(method = "renderFinalPass", at = @At("HEAD"))
    private void taczt$begin(final CallbackInfo ci) {
        this.taczt$query = RenderPassProfiler.begin("iris/final");
    }
    @Inject(method = "renderFinalPass", at = @At("RETURN"))
    private void taczt$end(final CallbackInfo ci) {
        RenderPassProfiler.end(this.taczt$query);
        this.taczt$query = -1;
    }
}

/*
 * Labels each Iris composite renderer from its textureStage field at construction. It then wraps
 * renderAll in a RenderPassProfiler begin and end pair, keeping the handle returned by begin on
 * the instance until end receives it.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import java.lang.reflect.Field;

import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public abstract class IrisCompositeProfileMixin {
    /**
     * "iris/" followed by the string form of textureStage, so each composite stage reports under
     * its own name.
     */
    @Unique
    private String taczt$label;

    /**
     * -1 means no pass is open. It is set by begin and reset after each end.
     */
    @Unique
    private int taczt$query = -1;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void taczt$label(final CallbackInfo ci) {
        try {
            // getDeclaredField looks only at the exact runtime class. An instance of a subclass
            // that does not declare textureStage itself would fail here, and the
            // IllegalStateException would abort the renderer's construction.
            final Field field = this.getClass().getDeclaredField("textureStage");
            field.setAccessible(true);
            this.taczt$label = "iris/" + field.get(this);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot identify Iris composite stage", failure);
        }
    }

    @Inject(method = "renderAll", at = @At("HEAD"))
    private void taczt$begin(final CallbackInfo ci) {
        this.taczt$query = RenderPassProfiler.begin(this.taczt$label);
    }

    @Inject(method = "renderAll", at = @At("RETURN"))
    private void taczt$end(final CallbackInfo ci) {
        // end receives exactly the handle begin returned for this renderer.
        RenderPassProfiler.end(this.taczt$query);
        this.taczt$query = -1;
    }
}

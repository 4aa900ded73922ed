/*
 * Profiles each Iris composite renderer pass; @Pseudo lets the mixin name a class that may not be
 * present. After construction, each instance is labelled iris/ followed by its textureStage field
 * value. Every renderAll call is then wrapped in a RenderPassProfiler begin/end pair under that
 * label, and the returned query handle is kept per instance between the two hooks.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import java.lang.reflect.Field;

import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public abstract class IrisCompositeProfileMixin {
    @Unique
    private String taczt$label;
    /**
     * -1 marks no open query and is restored after each end.
     */
    @Unique
    private int taczt$query = -1;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void taczt$label(CallbackInfo callback) {
        try {
            Field field = getClass().getDeclaredField("textureStage");
            field.setAccessible(true);
            // The stage value is turned into text by string concatenation, so the label is
            // computed once here rather than on every pass.
            taczt$label = "iris/" + field.get(this);
        } catch (ReflectiveOperationException error) {
            // A missing or inaccessible field aborts construction instead of profiling under an
            // unknown label.
            throw new IllegalStateException("Cannot identify Iris composite stage", error);
        }
    }

    @Inject(method = "renderAll", at = @At("HEAD"))
    private void taczt$begin(CallbackInfo callback) {
        taczt$query = RenderPassProfiler.begin(taczt$label);
    }

    @Inject(method = "renderAll", at = @At("RETURN"))
    private void taczt$end(CallbackInfo callback) {
        RenderPassProfiler.end(taczt$query);
        taczt$query = -1;
    }
}

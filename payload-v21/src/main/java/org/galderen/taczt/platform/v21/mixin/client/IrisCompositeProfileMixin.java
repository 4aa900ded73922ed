/*
 * Labels each Iris composite renderer with its textureStage field, read reflectively once after
 * construction. Each renderAll call is then timed under that label with RenderPassProfiler.
 * @Pseudo lets the mixin build without Iris classes present.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import java.lang.reflect.Field;

import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public abstract class IrisCompositeProfileMixin {
    @Unique private String taczt$label;
    /**
     * -1 means no query is open. end receives whatever id begin returned, and the field is reset
     * afterwards.
     */
    @Unique private int taczt$query = -1;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void taczt$label(CallbackInfo callback) {
        try {
            // getClass() is the runtime class, and getDeclaredField does not search superclasses.
            // If the field is missing, the exception below fails construction.
            Field field = getClass().getDeclaredField("textureStage");
            field.setAccessible(true);
            // For example, a stage whose string form is X yields the label "iris/X".
            taczt$label = "iris/" + field.get(this);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot identify Iris composite stage", exception);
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

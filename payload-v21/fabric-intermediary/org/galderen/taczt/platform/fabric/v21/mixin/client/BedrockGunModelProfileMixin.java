/*
 * Times each BedrockGunModel.render call: HEAD stores the value from GunRenderProfiler.begin() and
 * RETURN passes it back to GunRenderProfiler.endModel().
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class BedrockGunModelProfileMixin {
    /**
     * Per-model start value carried from the HEAD injection to the RETURN injection. Only one
     * pending render per model instance is tracked.
     */
    @Unique
    private long taczt$modelStart;

    @Inject(method = "render", at = @At("HEAD"), require = 1)
    private void taczt$beginModel(class_4587 poseStack, class_1799 currentItem, class_811 transformType, class_1921 renderType, int light, int overlay, CallbackInfo callback) {
        taczt$modelStart = GunRenderProfiler.begin();
    }

    /**
     * RETURN injections fire at normal returns only, so a render that throws never reaches
     * endModel.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 1)
    private void taczt$endModel(class_4587 poseStack, class_1799 currentItem, class_811 transformType, class_1921 renderType, int light, int overlay, CallbackInfo callback) {
        GunRenderProfiler.endModel(taczt$modelStart);
    }
}

/*
 * Times each BedrockGunModel.render call with GunRenderProfiler. The start is taken at the head,
 * stored on the model instance, and passed to endModel at return.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class BedrockGunModelProfileMixin {
    /**
     * Per-instance field, so a render of the same model started before the outer one returns would
     * replace the start the outer return reads.
     */
    @Unique
    private long taczt$modelStart;

    /**
     * The handler parameters mirror render's signature so the injection matches that overload.
     * With require = 1, loading fails if it is not found.
     */
    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 1
    )
    private void taczt$beginModel(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType, RenderType renderType, int light, int overlay, CallbackInfo ci) {
        taczt$modelStart = GunRenderProfiler.begin();
    }

    /**
     * Fires on each normal return. A throw from render skips endModel for that start.
     */
    @Inject(
            method = "render",
            at = @At("RETURN"),
            require = 1
    )
    private void taczt$endModel(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType, RenderType renderType, int light, int overlay, CallbackInfo ci) {
        GunRenderProfiler.endModel(taczt$modelStart);
    }
}

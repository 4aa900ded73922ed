/*
 * Times each BedrockGunModel.render call by storing a GunRenderProfiler start value at HEAD and
 * passing it to endModel at each return. Because the start lives in a per-instance field,
 * different model instances keep separate timings.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.forge.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class BedrockGunModelProfileMixin {
    /**
     * Written at HEAD and read at RETURN of the same instance's render call.
     */
    @Unique
    private long taczt$modelStart;

    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 1
    )
    private void taczt$beginModel(PoseStack poseStack, ItemStack gunItemStack, ItemDisplayContext transformType,
                                  RenderType renderType, int light, int overlay, CallbackInfo ci) {
        taczt$modelStart = GunRenderProfiler.begin();
    }

    /**
     * RETURN fires only at normal return instructions, so a render that throws records no end
     * time.
     */
    @Inject(
            method = "render",
            at = @At("RETURN"),
            require = 1
    )
    private void taczt$endModel(PoseStack poseStack, ItemStack gunItemStack, ItemDisplayContext transformType,
                                RenderType renderType, int light, int overlay, CallbackInfo ci) {
        GunRenderProfiler.endModel(taczt$modelStart);
    }
}

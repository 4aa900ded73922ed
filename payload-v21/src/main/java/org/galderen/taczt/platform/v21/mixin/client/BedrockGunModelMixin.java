/*
 * Wraps BedrockGunModel.render in BedrockPoseStackPool.enter at its start and leave at its
 * returns, so the pose pool is active only while a gun model renders and its parts push and pop
 * poses.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.BedrockPoseStackPool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the pose pool active for the gun model's render, so PoseStackMixin recycles the poses its
 * parts push and pop there.
 */
@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class BedrockGunModelMixin {
    /**
     * HEAD runs before any of render's own code, so the first pose a part pushes already falls
     * inside the pool's span.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 1)
    private void taczt$enterPosePool(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType,
            RenderType renderType, int light, int overlay, CallbackInfo ci) {
        BedrockPoseStackPool.enter();
    }

    /**
     * RETURN injects before each return statement of render, so every normal exit closes the span
     * opened at HEAD.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 1)
    private void taczt$leavePosePool(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType,
            RenderType renderType, int light, int overlay, CallbackInfo ci) {
        BedrockPoseStackPool.leave();
    }
}

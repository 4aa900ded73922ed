package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.model.BedrockGunModel;

import org.galderen.taczt.platform.forge.client.BedrockPoseStackPool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the pose stack pool active while a gun model renders, so PoseStackMixin reuses the
 * matrices its pushes and pops hand around.
 */
@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class BedrockGunModelMixin {
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V", at = @At("HEAD"), require = 1)
    private void taczt$enterPool(CallbackInfo ci) {
        BedrockPoseStackPool.enter();
    }

    /**
     * A RETURN hook; a render that throws leaves the pool active until the next clear.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V", at = @At("RETURN"), require = 1)
    private void taczt$leavePool(CallbackInfo ci) {
        BedrockPoseStackPool.leave();
    }
}

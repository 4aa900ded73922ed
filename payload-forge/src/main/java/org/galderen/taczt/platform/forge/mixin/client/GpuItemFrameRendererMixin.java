/*
 * Puts GpuGunRenderer.enterFrame and leaveFrame around the ItemRenderer call in the item frame's
 * render method, so the frame's item draw happens inside that bracket.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;

import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the item frame's draw of its item, so GpuGunRenderer batches the FIXED guns of item frames into instanced
 * draws.
 */
@Mixin(ItemFrameRenderer.class)
public abstract class GpuItemFrameRendererMixin {
    @Inject(method = "m_7392_", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;m_269128_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;IILcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;I)V"), require = 1)
    private void taczt$enterFrame(CallbackInfo ci) {
        // Runs just before the item draw; require = 1 makes the mixin fail to apply if that call
        // is not found.
        GpuGunRenderer.enterFrame();
    }

    /**
     * Shift AFTER places this hook right after the call returns. If the draw throws, leaveFrame is
     * not reached.
     */
    @Inject(method = "m_7392_", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;m_269128_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;IILcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;I)V", shift = At.Shift.AFTER), require = 1)
    private void taczt$leaveFrame(CallbackInfo ci) {
        GpuGunRenderer.leaveFrame();
    }
}

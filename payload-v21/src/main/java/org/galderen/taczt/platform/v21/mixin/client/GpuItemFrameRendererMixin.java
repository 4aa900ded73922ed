/*
 * Wraps the renderStatic call inside ItemFrameRenderer.render with GpuGunRenderer.enterFrame just
 * before and leaveFrame just after, so only the item drawn in that call is marked as framed. The
 * instanced test relies on this. For four framed rifles in one frame, it expects four captures,
 * one draw and four instances.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;

import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the item an item frame holds as drawn in a frame, so INSTANCED (and AUTO) can batch framed guns into one draw.
 */
@Mixin(ItemFrameRenderer.class)
public abstract class GpuItemFrameRendererMixin {
    /**
     * With no shift, the INVOKE point lands just before renderStatic, so the frame mark is set
     * before the item starts rendering.
     */
    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;IILcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;I)V"), require = 1)
    private void taczt$enterFrame(CallbackInfo ci) {
        GpuGunRenderer.enterFrame();
    }

    /**
     * Shift.AFTER places this right after renderStatic returns, closing the span opened in
     * taczt$enterFrame before the frame renderer goes on.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;IILcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;I)V"), require = 1)
    private void taczt$leaveFrame(CallbackInfo ci) {
        GpuGunRenderer.leaveFrame();
    }
}

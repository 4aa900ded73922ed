/*
 * Times gun item rendering with GunRenderProfiler without changing what is drawn.
 * renderFirstPerson and renderByItem are each bracketed by a HEAD hook and a RETURN hook. The HEAD
 * hook stores the begin() timestamp in a per-instance field, and the RETURN hook passes it to the
 * matching end method. Inside the renderFirstPerson lambda, redirects wrap the animation state
 * machine update and the first-person gun transform. Each is timed on a local start value, so
 * those sub-timings fall within the first-person total.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.forge.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemRendererWrapper.class, remap = false)
public abstract class GunItemRenderProfileMixin {

    /**
     * Written at HEAD and read at RETURN of renderFirstPerson. There is one value per renderer
     * instance, so the pairing relies on calls on one instance not overlapping.
     */
    @Unique
    private long taczt$firstPersonStart;
    /**
     * Kept apart from the first-person field so that renderByItem timing cannot overwrite it when
     * the two calls nest.
     */
    @Unique
    private long taczt$itemStart;

    @Inject(method = "renderFirstPerson", at = @At("HEAD"), require = 1)
    private void taczt$beginFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext context,
            PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick, CallbackInfo ci) {
        this.taczt$firstPersonStart = GunRenderProfiler.begin();
    }

    /**
     * RETURN hooks fire only at normal returns; if the method throws, endFirstPerson is not called
     * for that begin.
     */
    @Inject(method = "renderFirstPerson", at = @At("RETURN"), require = 1)
    private void taczt$endFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext context,
            PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick, CallbackInfo ci) {
        GunRenderProfiler.endFirstPerson(this.taczt$firstPersonStart);
    }

    /**
     * remap = true is set here, unlike on the renderFirstPerson hooks, so this method name is
     * remapped.
     */
    @Inject(method = "renderByItem", at = @At("HEAD"), require = 1, remap = true)
    private void taczt$beginItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        this.taczt$itemStart = GunRenderProfiler.begin();
    }

    @Inject(method = "renderByItem", at = @At("RETURN"), require = 1, remap = true)
    private void taczt$endItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        GunRenderProfiler.endItem(this.taczt$itemStart);
    }

    @Redirect(method = "lambda$renderFirstPerson$5", at = @At(value = "INVOKE", target = "Lcom/tacz/guns/api/client/animation/statemachine/LuaAnimationStateMachine;update()V"), require = 1)
    private void taczt$profileAnimationUpdate(LuaAnimationStateMachine<?> machine) {
        // A local start value is used because the timed call begins and ends within this one
        // handler, so no field is shared.
        long start = GunRenderProfiler.begin();
        machine.update();
        GunRenderProfiler.endAnimation(start);
    }

    @Redirect(method = "lambda$renderFirstPerson$5", at = @At(value = "INVOKE", target = "Lcom/tacz/guns/client/event/FirstPersonRenderGunEvent;applyFirstPersonGunTransform(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/tacz/guns/client/model/BedrockGunModel;F)V"), require = 1)
    private void taczt$profileFirstPersonTransform(
            LocalPlayer player,
            ItemStack stack,
            PoseStack transform,
            BedrockGunModel gunModel,
            float partialTick
    ) {
        long start = GunRenderProfiler.begin();
        // Calls the same static method with the same arguments; only timing is added around it.
        FirstPersonRenderGunEvent.applyFirstPersonGunTransform(player, stack, transform, gunModel, partialTick);
        GunRenderProfiler.endTransform(start);
    }
}

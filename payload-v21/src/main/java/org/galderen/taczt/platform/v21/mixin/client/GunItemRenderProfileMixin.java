/*
 * Times parts of gun item rendering with GunRenderProfiler. The whole first-person render and the
 * whole item render are each bracketed by HEAD and RETURN injections. Inside the first-person
 * lambda, the animation state machine update and the first-person transform are each wrapped by a
 * redirect that calls the original and records its duration. Each timing takes a start value from
 * begin() and passes it to the matching end method.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemRendererWrapper.class, remap = false)
public abstract class GunItemRenderProfileMixin {
    /**
     * Start values held between the HEAD and RETURN hooks of renderFirstPerson and renderByItem.
     * There is one slot each per wrapper instance, so a nested call on the same wrapper would
     * overwrite the start before the outer end reads it.
     */
    @Unique private long taczt$firstPersonStart;
    @Unique private long taczt$itemStart;

    @Inject(method = "renderFirstPerson", at = @At("HEAD"), require = 1)
    private void taczt$beginFirstPerson(
            LocalPlayer player,
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            float partialTick,
            CallbackInfo callback
    ) {
        taczt$firstPersonStart = GunRenderProfiler.begin();
    }

    /**
     * RETURN injections fire only on normal returns. If renderFirstPerson throws, endFirstPerson
     * is not called for that start.
     */
    @Inject(method = "renderFirstPerson", at = @At("RETURN"), require = 1)
    private void taczt$endFirstPerson(
            LocalPlayer player,
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            float partialTick,
            CallbackInfo callback
    ) {
        GunRenderProfiler.endFirstPerson(taczt$firstPersonStart);
    }

    /**
     * remap = true lets the vanilla renderByItem name be mapped, while the class's other targets
     * stay unmapped.
     */
    @Inject(method = "renderByItem", at = @At("HEAD"), require = 1, remap = true)
    private void taczt$beginItem(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            CallbackInfo callback
    ) {
        taczt$itemStart = GunRenderProfiler.begin();
    }

    @Inject(method = "renderByItem", at = @At("RETURN"), require = 1, remap = true)
    private void taczt$endItem(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            CallbackInfo callback
    ) {
        // As with the first-person hook, an exception in renderByItem leaves this start without a
        // matching endItem.
        GunRenderProfiler.endItem(taczt$itemStart);
    }

    /**
     * The lambda name must match exactly; require = 1 makes mixin loading fail if it is not found.
     */
    @Redirect(
            method = "lambda$renderFirstPerson$5",
            require = 1,
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/api/client/animation/statemachine/LuaAnimationStateMachine;update()V"
            )
    )
    private void taczt$profileAnimationUpdate(LuaAnimationStateMachine<?> stateMachine) {
        // The start is a local variable, so every update call gets its own timing.
        long start = GunRenderProfiler.begin();
        stateMachine.update();
        GunRenderProfiler.endAnimation(start);
    }

    @Redirect(
            method = "lambda$renderFirstPerson$5",
            require = 1,
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/client/event/FirstPersonRenderGunEvent;applyFirstPersonGunTransform(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/tacz/guns/client/model/BedrockGunModel;F)V"
            )
    )
    private void taczt$profileFirstPersonTransform(
            LocalPlayer player,
            ItemStack stack,
            PoseStack poseStack,
            BedrockGunModel model,
            float partialTick
    ) {
        // The redirect replaces the static call, so it must forward every argument unchanged for
        // the transform to behave as before.
        long start = GunRenderProfiler.begin();
        FirstPersonRenderGunEvent.applyFirstPersonGunTransform(
                player,
                stack,
                poseStack,
                model,
                partialTick
        );
        GunRenderProfiler.endTransform(start);
    }
}

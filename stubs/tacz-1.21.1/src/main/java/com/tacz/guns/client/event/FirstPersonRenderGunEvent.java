// Stand-in for the gun mod's (1.21.1 build) FirstPersonRenderGunEvent: places the held gun in front of the first-person camera
// (from the refit view while the refit screen is open).
package com.tacz.guns.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.client.animation.screen.RefitTransform;
import com.tacz.guns.client.gui.GunRefitScreen;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class FirstPersonRenderGunEvent {
    private FirstPersonRenderGunEvent() {
    }

    /**
     * Moves the gun from the hip position (right, low) to the aim position (centred) with the aim
     * progress, and turns the upside-down Bedrock model upright facing away from the camera.
     */
    public static void applyFirstPersonGunTransform(LocalPlayer player, ItemStack gunItem, PoseStack poseStack,
                                                    BedrockGunModel model, float partialTick) {
        if (Minecraft.getInstance().screen instanceof GunRefitScreen) {
            // The refit screen's preview: the gun turned side-on in the middle of the view, nearer when a slot is viewed.
            poseStack.translate(0.0F, -0.1F, RefitTransform.getCurrentView() == null ? -4.0F : -3.0F);
            poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            return;
        }
        float aim = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick);
        poseStack.translate(Mth.lerp(aim, 0.3F, 0.0F), Mth.lerp(aim, -0.45F, -0.25F), Mth.lerp(aim, -0.8F, -0.5F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
    }
}

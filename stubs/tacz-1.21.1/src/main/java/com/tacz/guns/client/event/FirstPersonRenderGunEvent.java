// Stand-in for the gun mod's (1.21.1 build) FirstPersonRenderGunEvent: places the held gun in front of the first-person camera.
package com.tacz.guns.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.client.model.BedrockGunModel;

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
        float aim = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick);
        poseStack.translate(Mth.lerp(aim, 0.3F, 0.0F), Mth.lerp(aim, -0.45F, -0.25F), Mth.lerp(aim, -0.8F, -0.5F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
    }
}

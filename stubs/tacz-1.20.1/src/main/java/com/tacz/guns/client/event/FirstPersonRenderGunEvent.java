// Stand-in for the gun mod's FirstPersonRenderGunEvent (places the held gun in first person, from hip to aim), written from the mod's callers.
package com.tacz.guns.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class FirstPersonRenderGunEvent {
    /** Gun positions in view space (blocks) at the hip and when fully aimed. */
    private static final float[] HIP = {0.35F, -0.45F, -0.9F}, AIM = {0.0F, -0.25F, -0.6F};

    private FirstPersonRenderGunEvent() {
    }

    /** Moves between the hip and aim positions by the aiming progress and turns the model right side up. */
    public static void applyFirstPersonGunTransform(LocalPlayer player, ItemStack gunItemStack, PoseStack poseStack,
                                                    BedrockGunModel model, float partialTick) {
        float aim = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick);
        poseStack.m_252880_(HIP[0] + (AIM[0] - HIP[0]) * aim, HIP[1] + (AIM[1] - HIP[1]) * aim, HIP[2] + (AIM[2] - HIP[2]) * aim);
        poseStack.m_85841_(-1, -1, 1);
    }
}

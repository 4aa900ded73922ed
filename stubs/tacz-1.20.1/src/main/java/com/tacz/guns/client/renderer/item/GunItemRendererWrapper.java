// Stand-in for the gun mod's GunItemRendererWrapper (draws gun items: in the world, in GUIs and in first person), written from the mod's callers.
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.GunDisplayInstance;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GunItemRendererWrapper extends BlockEntityWithoutLevelRenderer {
    public GunItemRendererWrapper() {
    }

    public BedrockGunModel getModel(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack).map(display -> display.getGunModel()).orElse(null);
    }

    public LuaAnimationStateMachine<GunAnimationStateContext> getStateMachine(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack).map(display -> display.getAnimationStateMachine()).orElse(null);
    }

    /** Item rendering (renderByItem): the model centred in the item's unit box, turned right side up. */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        TimelessAPI.getGunDisplay(stack).ifPresent(display -> {
            poseStack.m_85836_();
            poseStack.m_85837_(0.5, 1.5, 0.5);
            poseStack.m_85841_(-1, -1, 1);
            display.getGunModel().render(poseStack, stack, transformType, renderType(display), light, overlay);
            poseStack.m_85849_();
        });
    }

    /**
     * First-person rendering: updates the gun's animation state machine, applies the first-person
     * transform and draws the model (the last lambda below is lambda$renderFirstPerson$5).
     */
    public void renderFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                                  MultiBufferSource buffers, int light, float partialTick) {
        TimelessAPI.getGunDisplay(stack)
                .filter(display -> display.getGunModel() != null)
                .filter(display -> display.getAnimationStateMachine() != null)
                .ifPresent(display -> {
                    BedrockGunModel gunModel = display.getGunModel();
                    LuaAnimationStateMachine<GunAnimationStateContext> machine = display.getAnimationStateMachine();
                    machine.getContext().setCurrentGunItem(stack);
                    machine.update();
                    poseStack.m_85836_();
                    FirstPersonRenderGunEvent.applyFirstPersonGunTransform(player, stack, poseStack, gunModel, partialTick);
                    gunModel.render(poseStack, stack, transformType, renderType(display), light, OverlayTexture.f_118083_);
                    poseStack.m_85849_();
                });
    }

    private RenderType renderType(GunDisplayInstance display) {
        return RenderType.m_110452_(display.getModelTexture());
    }
}

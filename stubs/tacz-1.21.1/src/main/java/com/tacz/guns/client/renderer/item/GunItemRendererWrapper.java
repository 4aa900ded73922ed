// Stand-in for the gun mod's (1.21.1 build) GunItemRendererWrapper: the item renderer of gun items, in the world, in GUIs and in
// first person.
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.GunMod;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.item.GunItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GunItemRendererWrapper extends BlockEntityWithoutLevelRenderer {
    /** Placement per display context, on top of the centring every context gets. */
    private static final Map<ItemDisplayContext, Consumer<PoseStack>> TRANSFORMS = Map.of(
            ItemDisplayContext.GUI, poseStack -> poseStack.scale(0.6F, 0.6F, 0.6F),
            ItemDisplayContext.GROUND, poseStack -> poseStack.scale(0.5F, 0.5F, 0.5F),
            ItemDisplayContext.FIXED, poseStack -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F)));
    private final Map<ResourceLocation, RenderType> renderTypes = new HashMap<>();

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource bufferSource, int light, int overlay) {
        renderable(stack).ifPresent(display -> {
            poseStack.pushPose();
            poseStack.translate(0.5, 0.5, 0.5);
            Consumer<PoseStack> transform = TRANSFORMS.get(context);
            if (transform != null) {
                transform.accept(poseStack);
            }
            poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            display.getGunModel().render(poseStack, stack, context, renderType(display.getModelTexture()), light, overlay);
            poseStack.popPose();
        });
    }

    private static Optional<GunDisplayInstance> renderable(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack).filter(display -> display.getGunModel() != null
                && display.getModelTexture() != null);
    }

    /** Draws the held gun: animations advance, then the first-person placement, then the model. */
    public void renderFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                                  MultiBufferSource bufferSource, int light, float partialTick) {
        renderable(stack).ifPresent(display -> {
            BedrockGunModel model = display.getGunModel();
            poseStack.pushPose();
            LuaAnimationStateMachine<GunAnimationStateContext> animations = display.getAnimationStateMachine();
            if (animations != null) {
                // The state machine's context holds the gun as drawn, with its data looked up in the gun packs.
                animations.getContext().setCurrentItem(stack);
                animations.getContext().setGun(GunMod.gunData(GunItem.INSTANCE.getGunId(stack)), display);
                animations.update();
            }
            FirstPersonRenderGunEvent.applyFirstPersonGunTransform(player, stack, poseStack, model, partialTick);
            model.render(poseStack, stack, context, renderType(display.getModelTexture()), light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        });
    }

    private RenderType renderType(ResourceLocation texture) {
        return renderTypes.computeIfAbsent(texture, RenderType::entityCutout);
    }
}

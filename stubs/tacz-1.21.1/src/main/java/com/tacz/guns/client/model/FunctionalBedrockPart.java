// Stand-in for the gun mod's (1.21.1 build) FunctionalBedrockPart: a bone that, when given a renderer, draws through it at its pose.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.world.item.ItemDisplayContext;

public class FunctionalBedrockPart extends BedrockPart {
    public IFunctionalRenderer functionalRenderer;

    public FunctionalBedrockPart(String name) {
        super(name);
    }

    @Override
    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
                       float red, float green, float blue, float alpha) {
        if (functionalRenderer == null) {
            super.render(poseStack, context, consumer, light, overlay, red, green, blue, alpha);
            return;
        }
        if (visible) {
            poseStack.pushPose();
            translateAndRotateAndScale(poseStack);
            functionalRenderer.render(poseStack, consumer, context, light, overlay);
            poseStack.popPose();
        }
    }
}

// Stand-in for the gun mod's FunctionalBedrockPart (a bone that also runs a functional renderer), written from the mod's callers.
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
    protected void renderContent(PoseStack poseStack, ItemDisplayContext transformType, VertexConsumer consumer, int light, int overlay,
                                 float red, float green, float blue, float alpha) {
        if (functionalRenderer != null) {
            functionalRenderer.render(poseStack, consumer, transformType, light, overlay);
        }
        super.renderContent(poseStack, transformType, consumer, light, overlay, red, green, blue, alpha);
    }
}

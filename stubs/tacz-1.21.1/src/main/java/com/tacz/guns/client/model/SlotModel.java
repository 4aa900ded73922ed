// Stand-in for the gun mod's (1.21.1 build) SlotModel: the flat placeholder drawn for an attachment the client has no index for.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.client.model.Model;
import net.minecraft.world.item.ItemDisplayContext;

public class SlotModel extends Model {
    /** A 16x16 plate one unit thick, textured over the whole texture. */
    private final BedrockPart plate = new BedrockPart("slot");

    public SlotModel() {
        plate.cubes.add(new BedrockCubeBox(0, 0, -8, -8, -0.5F, 16, 16, 1, 0, 16, 16));
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        plate.render(poseStack, ItemDisplayContext.FIXED, consumer, light, overlay,
                (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F,
                (color >>> 24) / 255.0F);
    }
}

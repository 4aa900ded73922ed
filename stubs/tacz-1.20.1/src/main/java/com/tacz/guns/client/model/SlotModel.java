// Stand-in for the gun mod's SlotModel (a flat 16 x 16 pixel plate shown for an empty or unknown slot), written from the mod's callers.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.client.model.Model;

public class SlotModel extends Model {
    private final BedrockPart plate = new BedrockPart("slot");

    public SlotModel() {
        plate.cubes.add(new BedrockCubeBox(0, 0, -8, -8, 0, 16, 16, 0, 0, false, 16, 16));
    }

    /** renderToBuffer */
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        plate.render(poseStack, null, consumer, light, overlay, red, green, blue, alpha);
    }
}

// Stand-in for the gun mod's (1.21.1 build) BedrockCube: a cube that writes its polygons into a vertex consumer.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface BedrockCube {
    void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                 float red, float green, float blue, float alpha);
}

// Stand-in for the gun mod's (1.21.1 build) IFunctionalRenderer: what a functional bone draws in place of its cubes.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.item.ItemDisplayContext;

@FunctionalInterface
public interface IFunctionalRenderer {
    void render(PoseStack poseStack, VertexConsumer consumer, ItemDisplayContext context, int light, int overlay);
}

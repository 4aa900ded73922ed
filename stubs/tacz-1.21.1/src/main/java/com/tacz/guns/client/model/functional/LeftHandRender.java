// Stand-in for the gun mod's (1.21.1 build) LeftHandRender: draws the player's left arm at the gun's lefthand_pos bone in first
// person, after the gun's bones.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class LeftHandRender {
    /** A 4x12x4 arm hanging from its pivot, with the player skin's arm UV. */
    private static final BedrockPart ARM = new BedrockPart("left_arm");

    static {
        ARM.cubes.add(new BedrockCubeBox(32, 48, -1, -12, -2, 4, 12, 4, 0, 64, 64));
    }

    private LeftHandRender() {
    }

    public static void render(BedrockGunModel model, PoseStack poseStack, ItemDisplayContext context, int light, int overlay) {
        if (!context.firstPerson()) {
            return;
        }
        Matrix3f normal = new Matrix3f(poseStack.last().normal());
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        model.delegateRender((deferredStack, consumer, deferredContext, deferredLight, deferredOverlay) -> {
            PoseStack armStack = new PoseStack();
            armStack.last().normal().set(normal);
            armStack.last().pose().set(pose);
            ARM.render(armStack, deferredContext, consumer, deferredLight, deferredOverlay);
        });
    }
}

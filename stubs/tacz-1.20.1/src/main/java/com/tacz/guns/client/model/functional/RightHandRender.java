// Stand-in for the gun mod's RightHandRender (draws the right arm at the gun's hand bone in first person), written from the mod's callers.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class RightHandRender implements IFunctionalRenderer {
    /** The arm: a 4 x 12 x 4 pixel box hanging from the hand bone. */
    private static final BedrockPart ARM = new BedrockPart("right_arm");

    static {
        ARM.cubes.add(new BedrockCubeBox(40.0F, 16.0F, -2.0F, -12.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.0F, false, 64.0F, 64.0F));
    }

    private final BedrockGunModel bedrockGunModel;

    public RightHandRender(BedrockGunModel bedrockGunModel) {
        this.bedrockGunModel = bedrockGunModel;
    }

    /** In first person, keeps the bone's pose and draws the arm after the gun (lambda$render$0). */
    @Override
    public void render(PoseStack poseStack, VertexConsumer vertexBuffer, ItemDisplayContext transformType, int light, int overlay) {
        if (!transformType.m_269069_()) {
            return;
        }
        Matrix3f normal = new Matrix3f(poseStack.m_85850_().m_252943_());
        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        bedrockGunModel.delegateRender((transform, consumer, displayContext, packedLight, packedOverlay) -> {
            PoseStack stack = new PoseStack();
            stack.m_85850_().m_252943_().set(normal);
            stack.m_85850_().m_252922_().set(pose);
            ARM.render(stack, displayContext, consumer, packedLight, packedOverlay);
        });
    }
}

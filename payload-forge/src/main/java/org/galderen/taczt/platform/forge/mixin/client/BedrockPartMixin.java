package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.galderen.taczt.platform.forge.client.BedrockRotationPool;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The part's axis rotations come from the rotation pool and go back to it once multiplied into
 * the pose.
 */
@Mixin(value = BedrockPart.class, remap = false)
public abstract class BedrockPartMixin {
    @Redirect(method = "translateAndRotateAndScale", at = @At(value = "INVOKE", target = "Lcom/mojang/math/Axis;rotation(F)Lorg/joml/Quaternionf;", remap = true), require = 1)
    private Quaternionf taczt$borrowRotation(Axis axis, float angle) {
        return BedrockRotationPool.borrow(axis, angle);
    }

    /**
     * mulPose copies the rotation into the pose, so it can be released at once; the part's own
     * additional quaternion was never borrowed, and release ignores it.
     */
    @Redirect(method = "translateAndRotateAndScale", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V", remap = true), require = 1)
    private void taczt$releaseRotation(PoseStack stack, Quaternionf rotation) {
        stack.m_252781_(rotation);
        BedrockRotationPool.release(rotation);
    }
}

package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.galderen.taczt.platform.v21.client.BedrockRotationPool;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The part's axis rotations come from the per-thread rotation pool and go back to it once applied.
 */
@Mixin(value = BedrockPart.class, remap = false)
public abstract class BedrockPartMixin {
    @Redirect(method = "translateAndRotateAndScale",
            at = @At(value = "INVOKE", target = "Lcom/mojang/math/Axis;rotation(F)Lorg/joml/Quaternionf;"), require = 1)
    private Quaternionf taczt$borrowRotation(Axis axis, float angle) {
        return BedrockRotationPool.borrow(axis, angle);
    }

    /**
     * The pose has multiplied the rotation in, so it can be released; quaternions the pool did not
     * lend (the additional rotation) are left alone by release.
     */
    @Redirect(method = "translateAndRotateAndScale",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V"), require = 1)
    private void taczt$applyAndRelease(PoseStack poseStack, Quaternionf rotation) {
        poseStack.mulPose(rotation);
        BedrockRotationPool.release(rotation);
    }
}

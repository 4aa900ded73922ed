/*
 * Routes PoseStack pose allocation through BedrockPoseStackPool. The matrix copies made in
 * pushPose are borrowed from the pool. Poses removed in popPose go back to it only while the pool
 * reports itself active. The class leaves remap at its default, so pushPose, popPose and the
 * targets resolve under mapped names.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;

import org.galderen.taczt.platform.forge.client.BedrockPoseStackPool;
import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PoseStack.class)
public abstract class PoseStackMixin {

    @Redirect(method = "pushPose", at = @At(value = "NEW", target = "Lorg/joml/Matrix4f;"), require = 1)
    private Matrix4f taczt$borrowPoseMatrix(Matrix4fc source) {
        // Receives the argument of new Matrix4f(source) in pushPose and returns the pooled
        // instance in its place.
        return BedrockPoseStackPool.borrowPoseMatrix(source);
    }

    @Redirect(method = "pushPose", at = @At(value = "NEW", target = "Lorg/joml/Matrix3f;"), require = 1)
    private Matrix3f taczt$borrowNormalMatrix(Matrix3fc source) {
        return BedrockPoseStackPool.borrowNormalMatrix(source);
    }

    // Hands popped poses back to the pool while pooling is active
    @Redirect(method = "popPose", at = @At(value = "INVOKE", target = "Ljava/util/Deque;removeLast()Ljava/lang/Object;"), require = 1)
    private Object taczt$releasePose(Deque<?> deque) {
        // The element is still returned to popPose unchanged. When the pool is inactive, or the
        // element is not a PoseStack.Pose, it passes through without being released.
        Object pose = deque.removeLast();
        if (BedrockPoseStackPool.isActive() && pose instanceof PoseStack.Pose poseObj) {
            BedrockPoseStackPool.release(poseObj);
        }
        return pose;
    }
}

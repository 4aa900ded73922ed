/*
 * Reduces allocation in the left-hand and right-hand functional renders by replacing object
 * construction with pooled objects. In render, the Matrix3f and Matrix4f copies are borrowed from
 * FunctionalMatrixPool and passed to the deferred lambda, which releases them when it returns.
 * Inside the lambda, new PoseStack objects come from AttachmentPoseStackPool, within an
 * enter/leave scope opened at HEAD and closed at RETURN.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;

import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.forge.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.forge.client.FunctionalMatrixPool;
import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {LeftHandRender.class, RightHandRender.class}, remap = false)
public abstract class HandRenderMixin {

    // Opens the scope at HEAD, before any PoseStack construction in the lambda, so each redirected
    // borrow runs inside it.
    @Inject(method = "lambda$render$0", at = @At("HEAD"), require = 1)
    private static void taczt$enterPoseScope(CallbackInfo ci) {
        AttachmentPoseStackPool.enter();
    }

    @Inject(method = "lambda$render$0", at = @At("RETURN"), require = 1)
    private static void taczt$leavePoseScope(CallbackInfo ci) {
        AttachmentPoseStackPool.leave();
    }

    // Returns the matrices borrowed in render once the deferred hand render has run
    @Inject(method = "lambda$render$0", at = @At("RETURN"), require = 1)
    private static void taczt$releaseMatrices(
            Matrix3f normalMatrix,
            Matrix4f poseMatrix,
            PoseStack transform,
            VertexConsumer vertexConsumer,
            ItemDisplayContext displayContext,
            int packedLight,
            int packedOverlay,
            CallbackInfo ci
    ) {
        FunctionalMatrixPool.release(normalMatrix);
        FunctionalMatrixPool.release(poseMatrix);
    }

    @Redirect(method = "render", at = @At(value = "NEW", target = "Lorg/joml/Matrix3f;"), require = 1)
    private static Matrix3f taczt$borrowNormalMatrix(Matrix3fc source) {
        return FunctionalMatrixPool.borrow(source);
    }

    @Redirect(method = "render", at = @At(value = "NEW", target = "Lorg/joml/Matrix4f;"), require = 1)
    private static Matrix4f taczt$borrowPoseMatrix(Matrix4fc source) {
        return FunctionalMatrixPool.borrow(source);
    }

    @Redirect(method = "lambda$render$0", at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/vertex/PoseStack;"), require = 1)
    private static PoseStack taczt$borrowPoseStack() {
        return AttachmentPoseStackPool.borrow();
    }
}

/*
 * Applies to both LeftHandRender and RightHandRender and replaces per-call allocations in their
 * render paths with pooled objects. The new Matrix3f and Matrix4f copies in render are borrowed
 * from FunctionalMatrixPool. The new PoseStack in the render lambda is borrowed from
 * AttachmentPoseStackPool. The lambda is bracketed by enter and leave on the pose-stack pool, and
 * at its return the two matrices it received are released to their pool.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;

import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.v21.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.v21.client.FunctionalMatrixPool;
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
    // Pairs with leave below. If the lambda throws, its RETURN hooks do not run, so neither leave
    // nor the matrix release happens.
    @Inject(method = "lambda$render$0", at = @At("HEAD"), require = 1)
    private static void taczt$enterPoseScope(CallbackInfo callback) {
        AttachmentPoseStackPool.enter();
    }

    @Inject(method = "lambda$render$0", at = @At("RETURN"), require = 1)
    private static void taczt$leavePoseScope(CallbackInfo callback) {
        AttachmentPoseStackPool.leave();
    }

    // Captures the lambda's leading normal and pose matrix arguments, which are the matrices
    // borrowed in render, and hands them back to FunctionalMatrixPool.
    @Inject(method = "lambda$render$0", at = @At("RETURN"), require = 1)
    private static void taczt$releaseMatrices(
            Matrix3f normal,
            Matrix4f pose,
            PoseStack poseStack,
            VertexConsumer consumer,
            ItemDisplayContext context,
            int light,
            int overlay,
            CallbackInfo callback
    ) {
        FunctionalMatrixPool.release(normal);
        FunctionalMatrixPool.release(pose);
    }

    // Receives the argument that the Matrix3f copy constructor would have been given, and returns
    // FunctionalMatrixPool's matrix for it in place of a new one.
    @Redirect(
            method = "render",
            require = 1,
            at = @At(value = "NEW", target = "Lorg/joml/Matrix3f;")
    )
    private static Matrix3f taczt$borrowNormalMatrix(Matrix3fc source) {
        return FunctionalMatrixPool.borrow(source);
    }

    // Same substitution for the Matrix4f pose copy.
    @Redirect(
            method = "render",
            require = 1,
            at = @At(value = "NEW", target = "Lorg/joml/Matrix4f;")
    )
    private static Matrix4f taczt$borrowPoseMatrix(Matrix4fc source) {
        return FunctionalMatrixPool.borrow(source);
    }

    // Every new PoseStack inside the lambda is replaced by the pool's instance, borrowed between
    // the enter and leave calls above.
    @Redirect(
            method = "lambda$render$0",
            require = 1,
            at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/vertex/PoseStack;")
    )
    private static PoseStack taczt$borrowPoseStack() {
        return AttachmentPoseStackPool.borrow();
    }
}

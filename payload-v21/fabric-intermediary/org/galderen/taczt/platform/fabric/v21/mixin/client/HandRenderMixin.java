/*
 * Applies to both LeftHandRender and RightHandRender and replaces allocations on their render path
 * with pooled objects. In render, the Matrix3f and Matrix4f copy constructions are redirected to
 * FunctionalMatrixPool.borrow. The lambda that receives those matrices brackets its body with
 * AttachmentPoseStackPool enter and leave, takes its class_4587 from that pool instead of
 * constructing one, and on return hands both matrices back through FunctionalMatrixPool.release.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.fabric.v21.client.FunctionalMatrixPool;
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
    // enter at HEAD pairs with leave in the RETURN hook below; the class_4587 borrow redirect runs
    // between them.
    @Inject(method = "lambda$render$0", at = @At("HEAD"), require = 1)
    private static void taczt$enterPoseScope(CallbackInfo callback) {
        AttachmentPoseStackPool.enter();
    }

    @Inject(method = "lambda$render$0", at = @At("RETURN"), require = 1)
    private static void taczt$leavePoseScope(CallbackInfo callback) {
        AttachmentPoseStackPool.leave();
    }

    // A second RETURN hook on the same lambda captures its leading arguments, which are the
    // matrices borrowed in render, and returns them to the pool once the lambda body has finished
    // using them.
    @Inject(
            method = "lambda$render$0",
            at = @At("RETURN"),
            require = 1
    )
    private static void taczt$releaseMatrices(
            Matrix3f normal,
            Matrix4f transform,
            class_4587 ignoredMainPose,
            class_4588 ignoredMainBuffer,
            class_811 ignoredContext,
            int ignoredLight,
            int ignoredOverlay,
            CallbackInfo callback
    ) {
        FunctionalMatrixPool.release(normal);
        FunctionalMatrixPool.release(transform);
    }

    // Receives the constructor's Matrix3fc argument and returns a pooled matrix in place of new
    // Matrix3f(source).
    @Redirect(
            method = "render",
            at = @At(
                    value = "NEW",
                    target = "Lorg/joml/Matrix3f;"
            ),
            require = 1
    )
    private static Matrix3f taczt$borrowNormalMatrix(Matrix3fc source) {
        return FunctionalMatrixPool.borrow(source);
    }

    // Same substitution for the Matrix4f copy; it is released in the lambda's RETURN hook above.
    @Redirect(
            method = "render",
            at = @At(
                    value = "NEW",
                    target = "Lorg/joml/Matrix4f;"
            ),
            require = 1
    )
    private static Matrix4f taczt$borrowPoseMatrix(Matrix4fc source) {
        return FunctionalMatrixPool.borrow(source);
    }

    // No-argument constructor redirect: each new class_4587 in the lambda is borrowed from
    // AttachmentPoseStackPool inside the enter and leave scope set up above.
    @Redirect(
            method = "lambda$render$0",
            at = @At(
                    value = "NEW",
                    target = "Lnet/minecraft/class_4587;"
            ),
            require = 1
    )
    private static class_4587 taczt$borrowPoseStack() {
        return AttachmentPoseStackPool.borrow();
    }
}

/*
 * Gives GpuGunRenderer first claim on every bedrock part compile call. The part and all draw
 * arguments go to capture. When capture returns true the original compile is skipped; when it
 * returns false the part renders as before.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class GpuBedrockPartMixin {
    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$capture(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final int light,
            final int overlay,
            final float r,
            final float g,
            final float b,
            final float a,
            final CallbackInfo ci
    ) {
        // The cast goes through Object because the mixin class is not a BedrockPart subtype at
        // compile time.
        if (GpuGunRenderer.capture((BedrockPart) (Object) this, pose, consumer, light, overlay, r, g, b, a)) {
            ci.cancel();
        }
    }
}

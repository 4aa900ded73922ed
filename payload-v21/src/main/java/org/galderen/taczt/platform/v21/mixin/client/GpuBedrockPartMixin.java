/*
 * Intercepts the start of BedrockPart.compile and passes the part, its pose, vertex consumer,
 * light, overlay and colour to GpuGunRenderer.capture. When capture returns true, the original
 * compile body is skipped for that call. When it returns false, compile runs unchanged.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class GpuBedrockPartMixin {
    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$capture(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo callback
    ) {
        if (GpuGunRenderer.capture(
                (BedrockPart) (Object) this,
                pose,
                consumer,
                light,
                overlay,
                red,
                green,
                blue,
                alpha
        )) {
            // Cancelling at HEAD skips the rest of compile, so nothing from this call reaches the
            // consumer.
            callback.cancel();
        }
    }
}

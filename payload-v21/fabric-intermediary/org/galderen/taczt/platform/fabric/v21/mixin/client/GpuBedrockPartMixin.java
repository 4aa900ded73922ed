/*
 * Intercepts the start of every BedrockPart.compile call and passes the part, its pose entry,
 * vertex consumer, light, overlay and colour values to GpuGunRenderer.capture. When capture
 * returns true, the original compile body is skipped; when it returns false, compile runs as
 * usual.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class GpuBedrockPartMixin {
    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$capture(
            class_4587.class_4665 pose,
            class_4588 vanillaConsumer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo callback
    ) {
        // Casting through Object is needed because the mixin class is not declared as a
        // BedrockPart; at run time this is the target part.
        if (GpuGunRenderer.capture((BedrockPart) (Object) this, pose, vanillaConsumer, light, overlay, red, green, blue, alpha)) {
            callback.cancel();
        }
    }
}

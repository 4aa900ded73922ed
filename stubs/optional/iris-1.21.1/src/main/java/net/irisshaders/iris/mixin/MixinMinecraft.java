// Stand-in for Iris (1.21.1)'s hooks into the frame: while a pack is in use, its pipeline runs the shadow pass before
// the level is drawn and its depth copies, composite stages and final pass after it.
package net.irisshaders.iris.mixin;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MixinMinecraft {
    @Inject(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;render(Z)V"))
    private void iris$beginLevel(boolean renderLevel, CallbackInfo ci) {
        if (renderLevel && Minecraft.getInstance().getMainRenderTarget() != null && Iris.getPipeline() != null) {
            Iris.getPipeline().beginLevelRendering();
        }
    }

    @Inject(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;render(Z)V", shift = At.Shift.AFTER))
    private void iris$finishLevel(boolean renderLevel, CallbackInfo ci) {
        if (renderLevel && Minecraft.getInstance().getMainRenderTarget() != null && Iris.getPipeline() != null) {
            Iris.getPipeline().finalizeLevelRendering();
        }
    }
}

// Stand-in for Accelerated Rendering's hooks into Minecraft 1.21.1's frame (NeoForge and Fabric): CoreFeature's level,
// hand and GUI flags are set while the stand-in client's frame draws the level, the held item in first person and the
// HUD, each from the start to the end of its draw. (Forge 1.20.1 reads LevelRenderStages instead.)
package com.github.argon4w.acceleratedrendering.mixin;

import com.github.argon4w.acceleratedrendering.core.CoreFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.main.StandInClient$Frame", remap = false)
public abstract class FrameRenderingMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void acceleratedrendering$beginLevel(CallbackInfo ci) {
        CoreFeature.setRenderingLevel();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void acceleratedrendering$endLevel(CallbackInfo ci) {
        CoreFeature.resetRenderingLevel();
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void acceleratedrendering$beginHand(CallbackInfo ci) {
        CoreFeature.setRenderingHand();
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void acceleratedrendering$endHand(CallbackInfo ci) {
        CoreFeature.resetRenderingHand();
    }

    @Inject(method = "renderGui", at = @At("HEAD"))
    private void acceleratedrendering$beginGui(CallbackInfo ci) {
        CoreFeature.setRenderingGui();
    }

    @Inject(method = "renderGui", at = @At("RETURN"))
    private void acceleratedrendering$endGui(CallbackInfo ci) {
        CoreFeature.resetRenderingGui();
    }
}

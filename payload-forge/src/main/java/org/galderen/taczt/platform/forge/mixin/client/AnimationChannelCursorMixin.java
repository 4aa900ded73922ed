/*
 * Swaps the keyframe search in the animation channel's computeIndex. On the render thread, a
 * cursor kept by each channel finds the keyframe. Any other thread still gets the plain
 * Arrays.binarySearch.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;

import java.util.Arrays;

import org.galderen.taczt.platform.forge.client.AnimationKeyframeCursor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ObjectAnimationChannel.class, remap = false)
public abstract class AnimationChannelCursorMixin {
    /**
     * One cursor per channel instance. It is only called when the caller is on the render thread,
     * so other threads never touch it.
     */
    @Unique
    private final AnimationKeyframeCursor taczt$keyframes = new AnimationKeyframeCursor();

    /**
     * require = 1 makes applying the mixin fail if computeIndex has no
     * Arrays.binarySearch(float[], float) call to redirect.
     */
    @Redirect(
            method = "computeIndex",
            at = @At(value = "INVOKE", target = "Ljava/util/Arrays;binarySearch([FF)I"),
            require = 1
    )
    private int taczt$nearbyKeyframe(float[] times, float time) {
        // computeIndex reads the returned int the same way whichever branch produced it.
        return RenderSystem.isOnRenderThread()
                ? this.taczt$keyframes.find(times, time)
                : Arrays.binarySearch(times, time);
    }
}

package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;

import java.util.Arrays;

import org.galderen.taczt.platform.fabric.v21.client.AnimationKeyframeCursor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the keyframe binary search with a cursor-based lookup on the render thread.
 */
@Mixin(value = ObjectAnimationChannel.class, remap = false)
public abstract class AnimationChannelCursorMixin
{
    /**
     * One cursor per channel. Only the redirect below uses it, and only on the render thread.
     */
    @Unique private final AnimationKeyframeCursor taczt$keyframes = new AnimationKeyframeCursor();

    /**
     * Off the render thread the lookup falls back to {@link Arrays#binarySearch}.
     */
    @Redirect(
        method = "computeIndex",
        at = @At(value = "INVOKE", target = "Ljava/util/Arrays;binarySearch([FF)I"),
        require = 1
    )
    private int taczt$nearbyKeyframe(final float[] keyframes, final float time)
    {
        // The cursor holds state, so other threads use the stateless search. find must return what
        // Arrays.binarySearch would, including negative insertion points, because computeIndex
        // reads it in its place.
        return RenderSystem.isOnRenderThread()
            ? taczt$keyframes.find(keyframes, time)
            : Arrays.binarySearch(keyframes, time);
    }
}

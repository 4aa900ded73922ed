/*
 * Replaces the Arrays.binarySearch call in ObjectAnimationChannel.computeIndex with a lookup
 * through a per-channel AnimationKeyframeCursor, but only on the render thread. Every other thread
 * keeps the plain binary search.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;

import java.util.Arrays;

import org.galderen.taczt.platform.v21.client.AnimationKeyframeCursor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ObjectAnimationChannel.class, remap = false)
public abstract class AnimationChannelCursorMixin {
    /**
     * Each channel instance owns one cursor. It is only consulted on the render thread, so it is
     * never read from two threads.
     */
    @Unique
    private final AnimationKeyframeCursor taczt$keyframes = new AnimationKeyframeCursor();

    @Redirect(
            method = "computeIndex",
            at = @At(value = "INVOKE", target = "Ljava/util/Arrays;binarySearch([FF)I"),
            require = 1
    )
    private int taczt$nearbyKeyframe(float[] keyframes, float tick) {
        // computeIndex reads the result the same way on both branches, so the cursor has to follow
        // the Arrays.binarySearch result contract: the index when found, otherwise minus the
        // insertion point minus one.
        return RenderSystem.isOnRenderThread()
                ? taczt$keyframes.find(keyframes, tick)
                : Arrays.binarySearch(keyframes, tick);
    }
}

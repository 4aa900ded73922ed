/*
 * Replaces a bedrock part's translate, rotate and scale step with a per-part CachedBoneTransform
 * applied to the pose stack. This happens only on the render thread and while the
 * taczt.render.cachedBones system property allows it.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.galderen.taczt.platform.forge.client.CachedBoneTransform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class CachedBoneTransformMixin {
    /**
     * Read once when the mixin class loads. An absent property means on, "TRUE" also means on, and
     * any other value such as "false" or "1" turns caching off.
     */
    @Unique
    private static final boolean TACZT$CACHED_BONES =
            Boolean.parseBoolean(System.getProperty("taczt.render.cachedBones", "true"));

    @Unique
    private CachedBoneTransform taczt$localTransform;

    @Inject(method = "translateAndRotateAndScale", at = @At("HEAD"), cancellable = true)
    private void taczt$reuseLocalRotations(final PoseStack stack, final CallbackInfo ci) {
        // Off the render thread, or with caching off, the original method runs, so the cache
        // object is created and used only on the render thread.
        if (!TACZT$CACHED_BONES || !RenderSystem.isOnRenderThread()) {
            return;
        }
        // Created on this part's first render-thread call and kept for later frames.
        if (this.taczt$localTransform == null) {
            this.taczt$localTransform = new CachedBoneTransform();
        }
        this.taczt$localTransform.apply((BedrockPart) (Object) this, stack);
        ci.cancel();
    }
}

/*
 * Replaces BedrockPart.translateAndRotateAndScale with CachedBoneTransform.apply on the render
 * thread, using one transform object created lazily per part. Calls from other threads, or with
 * the feature switched off by system property, run the original method.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.galderen.taczt.platform.v21.client.CachedBoneTransform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class CachedBoneTransformMixin {
    /**
     * Read once when the class loads. parseBoolean treats any value other than a case-insensitive
     * true as false, so -Dtaczt.render.cachedBones=no disables the cache.
     */
    @Unique
    private static final boolean TACZT$CACHED_BONES = Boolean.parseBoolean(System.getProperty("taczt.render.cachedBones", "true"));

    @Unique
    private CachedBoneTransform taczt$localTransform;

    @Inject(method = "translateAndRotateAndScale", at = @At("HEAD"), cancellable = true)
    private void taczt$reuseLocalRotations(PoseStack poseStack, CallbackInfo ci) {
        // Restricting this to the render thread means the per-part transform object is only
        // created and used from that one thread.
        if (!TACZT$CACHED_BONES || !RenderSystem.isOnRenderThread()) {
            return;
        }
        if (taczt$localTransform == null) {
            taczt$localTransform = new CachedBoneTransform();
        }
        taczt$localTransform.apply((BedrockPart) (Object) this, poseStack);
        // Cancel after apply so the original translation, rotation and scale are not applied a
        // second time on top.
        ci.cancel();
    }
}

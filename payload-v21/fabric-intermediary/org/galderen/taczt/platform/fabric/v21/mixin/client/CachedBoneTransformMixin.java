/*
 * Replaces BedrockPart.translateAndRotateAndScale with a per-part CachedBoneTransform that applies
 * the part's transform to the pose stack. This happens only when the feature flag is on and the
 * call is on the render thread; otherwise the original method runs unchanged.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.class_4587;

import org.galderen.taczt.platform.fabric.v21.client.CachedBoneTransform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class CachedBoneTransformMixin {
    /**
     * Read once when the class initialises. Boolean.parseBoolean treats any value other than a
     * case-insensitive "true" as false, so -Dtaczt.render.cachedBones=false disables the override.
     */
    @Unique
    private static final boolean TACZT$CACHED_BONES = Boolean.parseBoolean(System.getProperty("taczt.render.cachedBones", "true"));

    @Unique
    private CachedBoneTransform taczt$localTransform;

    @Inject(method = "translateAndRotateAndScale", at = @At("HEAD"), cancellable = true)
    private void taczt$reuseLocalRotations(class_4587 stack, CallbackInfo ci) {
        // Off the render thread the original method handles the call, and the cached transform is
        // neither created nor touched.
        if (!TACZT$CACHED_BONES || !RenderSystem.isOnRenderThread()) {
            return;
        }
        // Each part lazily gets its own CachedBoneTransform, which it keeps for all later calls.
        if (taczt$localTransform == null) {
            taczt$localTransform = new CachedBoneTransform();
        }
        taczt$localTransform.apply((BedrockPart) (Object) this, stack);
        ci.cancel();
    }
}

/*
 * Brackets each EntityBulletRenderer render call with BulletRenderProfiler: the HEAD hook stores
 * the start time in a field on the renderer, and the RETURN hook hands it to end.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;

import org.galderen.taczt.platform.forge.client.BulletRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Profiling only: times each bullet render into the "Bullet rendering" lane.
 */
@Mixin(value = EntityBulletRenderer.class, remap = false)
public abstract class EntityBulletRenderProfileMixin {
    /**
     * Holds the start of the render call in progress; it is written at HEAD and read at RETURN.
     */
    @Unique
    private long taczt$bulletStart;

    @Inject(method = "render(Lcom/tacz/guns/entity/EntityKineticBullet;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), require = 1)
    private void taczt$beginBullet(CallbackInfo ci) {
        taczt$bulletStart = BulletRenderProfiler.begin();
    }

    /**
     * RETURN hooks are not reached when render throws, so such a call records no end.
     */
    @Inject(method = "render(Lcom/tacz/guns/entity/EntityKineticBullet;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("RETURN"), require = 1)
    private void taczt$endBullet(CallbackInfo ci) {
        BulletRenderProfiler.end(taczt$bulletStart);
    }
}

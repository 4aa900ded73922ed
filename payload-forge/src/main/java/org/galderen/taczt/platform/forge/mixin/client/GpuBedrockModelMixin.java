/*
 * Wraps BedrockModel.render on the render thread in three steps. At entry it opens a culling scope
 * and a GpuGunRenderer session over the model's roots. Just before renderDelegates it calls
 * finish. At each return it closes the session and then the scope. The three hooks share only the
 * static state of those two classes, so they must run in this order within one render call.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.forge.client.FixedModelCulling;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a GpuGunRenderer session for each bedrock model render, so its bones are captured into the palette, and draws
 * the capture once the bones are done, before the delegated renderers run. FIXED renders are culled against the
 * projection while they last.
 */
@Mixin(value = BedrockModel.class, remap = false)
public abstract class GpuBedrockModelMixin {
    @Shadow @Final protected List<BedrockPart> roots;
    @Shadow @Final private List<IFunctionalRenderer> delegates;

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;IIFFFF)V", at = @At("HEAD"), require = 1)
    private void taczt$beginModel(PoseStack pose, ItemDisplayContext context, RenderType type, int light, int overlay,
                                  float red, float green, float blue, float alpha, CallbackInfo ci) {
        // Each hook repeats this check, so on any other thread none of the three runs, and begin,
        // finish and end stay paired.
        if (!RenderSystem.isOnRenderThread()) return;
        // Culling is on only for the FIXED context, and the projection matrix is read as the
        // render starts.
        FixedModelCulling.enter(context == ItemDisplayContext.FIXED, RenderSystem.getProjectionMatrix());
        GpuGunRenderer.begin(this, roots, context, type);
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;IIFFFF)V",
            at = @At(value = "INVOKE", target = "Lcom/tacz/guns/client/model/bedrock/BedrockModel;renderDelegates(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V"), require = 1)
    private void taczt$drawModel(CallbackInfo ci) {
        // The flag is true when the model has no delegated renderers to run after this point.
        if (RenderSystem.isOnRenderThread()) GpuGunRenderer.finish(delegates.isEmpty());
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;IIFFFF)V", at = @At("RETURN"), require = 1)
    private void taczt$endModel(CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) return;
        // Closed in the reverse order of opening. A RETURN injection fires at every return in
        // render, so each exit path ends the session.
        GpuGunRenderer.end();
        FixedModelCulling.leave();
    }
}

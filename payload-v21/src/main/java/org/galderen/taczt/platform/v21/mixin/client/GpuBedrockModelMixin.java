package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.v21.client.FixedModelCulling;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a GPU session around a whole bedrock model render and culls fixed-context cubes against the frustum meanwhile.
 * The session draws once the model's own bones are done, before its deferred (functional) draws, which may open
 * sessions of their own (GpuGunRenderer keeps nested sessions on its own stack). Off the render thread nothing happens.
 */
@Mixin(value = BedrockModel.class, remap = false)
public abstract class GpuBedrockModelMixin {
    @Shadow @Final protected List<BedrockPart> roots;
    @Shadow @Final private List<IFunctionalRenderer> delegateRenders;

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V",
            at = @At("HEAD"), require = 1)
    private void taczt$begin(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int light, int overlay,
                             CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) return;
        FixedModelCulling.enter(context == ItemDisplayContext.FIXED, RenderSystem.getProjectionMatrix());
        GpuGunRenderer.begin(this, roots, context, renderType);
    }

    /** Runs after the bones, before the deferred draws take the type's buffer: the session draws here. */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/tacz/guns/client/model/bedrock/BedrockModel;renderDelegates(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V"),
            require = 1)
    private void taczt$finish(CallbackInfo ci) {
        if (RenderSystem.isOnRenderThread()) GpuGunRenderer.finish(delegateRenders.isEmpty());
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V",
            at = @At("RETURN"), require = 1)
    private void taczt$end(CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) return;
        GpuGunRenderer.end();
        FixedModelCulling.leave();
    }
}

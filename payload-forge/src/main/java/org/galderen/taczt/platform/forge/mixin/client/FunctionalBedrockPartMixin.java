/*
 * Wraps each functional renderer call in renderContent with a GunRenderProfiler span and picks the
 * lane after the render finishes. Class checks come first, then substrings of the simple class
 * name, so the first match wins.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.functional.AttachmentRender;
import com.tacz.guns.client.model.functional.LeftHandRender;
import com.tacz.guns.client.model.functional.RightHandRender;

import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.forge.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Times a functional part's renderer in the lane of what it draws: attachments, hands, text,
 * effects, or any other renderer under its class name.
 */
@Mixin(value = FunctionalBedrockPart.class, remap = false)
public abstract class FunctionalBedrockPartMixin {
    @Redirect(method = "renderContent", at = @At(value = "INVOKE", target = "Lcom/tacz/guns/client/model/IFunctionalRenderer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/item/ItemDisplayContext;II)V"), require = 1)
    private void taczt$renderFunctional(IFunctionalRenderer renderer, PoseStack poseStack, VertexConsumer consumer,
                                        ItemDisplayContext transformType, int light, int overlay) {
        long start = GunRenderProfiler.begin();
        // The original call runs unchanged with the same arguments; only the timing around it is
        // added.
        renderer.render(poseStack, consumer, transformType, light, overlay);
        String name = renderer.getClass().getSimpleName();
        // AttachmentRender is tested before the hand classes; a renderer of neither kind falls
        // through to the name checks.
        if (renderer instanceof AttachmentRender) {
            GunRenderProfiler.endFunctionalAttachment(start);
        } else if (renderer instanceof LeftHandRender || renderer instanceof RightHandRender) {
            GunRenderProfiler.endFunctionalHand(start);
        } else if (name.contains("Text")) {
            GunRenderProfiler.endFunctionalText(start);
        } else if (name.contains("Muzzle") || name.contains("Effect")) {
            GunRenderProfiler.endFunctionalEffect(start);
        } else {
            // The other lane is given the fully qualified class name, whereas the checks above
            // used only the simple name.
            GunRenderProfiler.endFunctionalOther(start, renderer.getClass().getName());
        }
    }
}

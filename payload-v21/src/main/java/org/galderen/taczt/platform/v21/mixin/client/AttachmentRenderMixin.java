/*
 * Replaces AttachmentRender.renderAttachment with a version that resolves the attachment index
 * through BulletRenderLookupCache and times each draw with GunRenderProfiler. Missing indexes draw
 * the slot model with the missing texture; otherwise the full model or its LOD variant is drawn.
 * The deferred lambda inside render is wrapped in an AttachmentPoseStackPool scope. Its PoseStack
 * constructions become pool borrows, made between enter at the lambda's head and leave at its
 * return.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.functional.AttachmentRender;
import com.tacz.guns.client.renderer.item.AttachmentItemRenderer;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.util.RenderDistance;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.v21.client.BulletRenderLookupCache;
import org.galderen.taczt.platform.v21.client.GunRenderProfiler;
import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttachmentRender.class, remap = false)
public abstract class AttachmentRenderMixin {
    /**
     * The -1.5 Y shift runs before the item check, so a stack that is not an IAttachment still
     * leaves the pose stack translated.
     */
    @Overwrite
    public static void renderAttachment(
            ItemStack itemStack, ItemStack gunItemStack, PoseStack poseStack,
            ItemDisplayContext itemDisplayContext, int light, int overlay
    ) {
        poseStack.translate(0.0, -1.5, 0.0);
        if (!(itemStack.getItem() instanceof IAttachment iAttachment)) {
            return;
        }
        ResourceLocation id = iAttachment.getAttachmentId(itemStack);
        Optional<ClientAttachmentIndex> indexOptional = BulletRenderLookupCache.getAttachmentIndex(id);
        // When there is no index for this id, the generic slot model is drawn into a translucent
        // entity layer with the missing-texture sprite. It uses the main buffer source and is
        // timed as an attachment fallback.
        if (indexOptional.isEmpty()) {
            MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
            VertexConsumer vertexConsumer = bufferSource.getBuffer(
                    RenderType.entityTranslucent(MissingTextureAtlasSprite.getLocation())
            );
            long renderStart = GunRenderProfiler.begin();
            AttachmentItemRenderer.SLOT_ATTACHMENT_MODEL.renderToBuffer(poseStack, vertexConsumer, light, overlay, -1);
            GunRenderProfiler.endAttachmentFallback(renderStart);
            return;
        }
        ClientAttachmentIndex index = indexOptional.get();
        BedrockAttachmentModel model = index.getAttachmentModel();
        ResourceLocation texture = index.getModelTexture();
        // When the index has a model but no texture, or no model at all, nothing is drawn and no
        // fallback is used.
        if (model != null && texture != null) {
            // use the LOD model only when far away and not in first-person
            Pair<BedrockAttachmentModel, ResourceLocation> lod = index.getLodModel();
            // Example: an attachment drawn in third person beyond the high-poly distance, with a
            // LOD pair present, renders lod.getLeft() with texture lod.getRight(). In first
            // person, or with no LOD pair, the full model is drawn instead.
            if (RenderDistance.inRenderHighPolyModelDistance(poseStack) || itemDisplayContext.firstPerson() || lod == null) {
                long renderStart = GunRenderProfiler.begin();
                model.render(itemStack, gunItemStack, poseStack, itemDisplayContext, RenderType.entityCutout(texture), light, overlay);
                GunRenderProfiler.endAttachmentModel(renderStart);
            } else {
                long renderStart = GunRenderProfiler.begin();
                lod.getLeft().render(itemStack, gunItemStack, poseStack, itemDisplayContext, RenderType.entityCutout(lod.getRight()), light, overlay);
                GunRenderProfiler.endAttachmentModel(renderStart);
            }
        }
    }

    /**
     * Holds the start time of the running lambda between its head and return hooks. It is one
     * static field, so the value belongs to whichever run wrote it last.
     */
    @Unique
    private static long taczt$attachmentDeferredStarted;

    /**
     * Pool scope opens before the lambda body, so every borrow inside it happens after enter.
     */
    @Inject(method = "lambda$render$2", at = @At("HEAD"), require = 1)
    private void taczt$beginAttachmentPoseScope(CallbackInfo ci) {
        taczt$attachmentDeferredStarted = GunRenderProfiler.begin();
        AttachmentPoseStackPool.enter();
    }

    /**
     * leave runs before endAttachmentDeferred, which closes the pool scope first and then records
     * the elapsed time from the stored start.
     */
    @Inject(method = "lambda$render$2", at = @At("RETURN"), require = 1)
    private void taczt$endAttachmentPoseScope(CallbackInfo ci) {
        AttachmentPoseStackPool.leave();
        GunRenderProfiler.endAttachmentDeferred(taczt$attachmentDeferredStarted);
    }

    /**
     * Each new PoseStack() inside the lambda is answered by AttachmentPoseStackPool.borrow. With
     * require = 1, loading fails if that construction is absent.
     */
    @Redirect(
            method = "lambda$render$2",
            at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/vertex/PoseStack;"),
            require = 1
    )
    private PoseStack taczt$borrowAttachmentPoseStack() {
        return AttachmentPoseStackPool.borrow();
    }
}

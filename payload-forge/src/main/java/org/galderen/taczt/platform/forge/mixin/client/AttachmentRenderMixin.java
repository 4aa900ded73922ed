/*
 * Takes over TACZ attachment rendering. The attachment index is looked up through
 * BulletRenderLookupCache, the LOD model is swapped in under distance and context conditions, and
 * each draw is timed with GunRenderProfiler; with no index, a slot model is drawn with the missing
 * texture. Around lambda$render$2 it starts a deferred timer and enters the pose-stack pool at
 * HEAD, turns every new PoseStack in that lambda into a pool borrow, and leaves the pool and ends
 * the timer at RETURN. This way every borrow falls between enter and leave.
 */
package org.galderen.taczt.platform.forge.mixin.client;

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

import org.galderen.taczt.platform.forge.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.forge.client.BulletRenderLookupCache;
import org.galderen.taczt.platform.forge.client.GunRenderProfiler;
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
     * Single static start value shared by the HEAD and RETURN injections of lambda$render$2. HEAD
     * writes it and the matching RETURN reads it, so it holds one timing at a time.
     */
    @Unique
    private static long taczt$attachmentDeferredStarted;
    @Overwrite
    public static void renderAttachment(ItemStack attachmentItemStack, ItemStack gunItemStack, PoseStack poseStack, ItemDisplayContext type, int light, int overlay) {
        // Applied before any check, so it runs on every call: for non-IAttachment items and for
        // the early return on a missing model or texture too.
        poseStack.m_85837_(0, -1.5, 0);
        ResourceLocation modelName;
        if (attachmentItemStack.m_41720_() instanceof IAttachment attachment) {
            modelName = attachment.getAttachmentId(attachmentItemStack);
            // An empty Optional does not return early; it routes to the missing-texture fallback
            // branch below.
            Optional<ClientAttachmentIndex> indexOptional = BulletRenderLookupCache.getAttachmentIndex(modelName);
            if (indexOptional.isPresent()) {
                ClientAttachmentIndex index = indexOptional.get();
                BedrockAttachmentModel model = index.getAttachmentModel();
                ResourceLocation texture = index.getModelTexture();
                // The base model and texture must both exist; if either is null nothing is drawn,
                // even when an LOD pair is available.
                if (model == null || texture == null) {
                    return;
                }

                Pair<BedrockAttachmentModel, ResourceLocation> lodPair = index.getLodModel();
                // The LOD pair replaces both model and texture only when all three hold: a pair
                // exists, RenderDistance reports the pose outside high-poly range, and
                // type.m_269069_() is false.
                if (lodPair != null && !RenderDistance.inRenderHighPolyModelDistance(poseStack) && !type.m_269069_()) {
                    model = lodPair.getLeft();
                    texture = lodPair.getRight();
                }

                // The start value from begin is handed back to endAttachmentModel, so only the
                // model render call itself is timed.
                long modelStart = GunRenderProfiler.begin();
                model.render(attachmentItemStack, gunItemStack, poseStack, type, RenderType.m_110452_(texture), light, overlay);
                GunRenderProfiler.endAttachmentModel(modelStart);
            } else {
                // Writes into the buffer source obtained from the Minecraft instance rather than
                // one passed in, using a render type built from the missing-texture location.
                MultiBufferSource.BufferSource renderTypeBuffer = Minecraft.m_91087_().m_91269_().m_110104_();
                VertexConsumer vertexConsumer = renderTypeBuffer.m_6299_(RenderType.m_110473_(MissingTextureAtlasSprite.m_118071_()));
                long fallbackStart = GunRenderProfiler.begin();
                // All four colour arguments are 1.0, and this draw is timed separately through
                // endAttachmentFallback.
                AttachmentItemRenderer.SLOT_ATTACHMENT_MODEL.m_7695_(poseStack, vertexConsumer, light, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
                GunRenderProfiler.endAttachmentFallback(fallbackStart);
            }
        }
    }

    /**
     * This HEAD injection and the RETURN one below bracket the lambda. RETURN fires only at return
     * instructions, so if the lambda throws, leave and the deferred timing end are skipped.
     */
    @Inject(
            method = "lambda$render$2",
            at = @At("HEAD"),
            require = 1
    )
    private void taczt$beginAttachmentPoseScope(CallbackInfo ci) {
        // The timer starts before enter, and the RETURN side calls leave before ending it. The
        // recorded deferred time therefore includes the pool bookkeeping.
        taczt$attachmentDeferredStarted = GunRenderProfiler.begin();
        AttachmentPoseStackPool.enter();
    }

    @Inject(
            method = "lambda$render$2",
            at = @At("RETURN"),
            require = 1
    )
    private void taczt$endAttachmentPoseScope(CallbackInfo ci) {
        AttachmentPoseStackPool.leave();
        GunRenderProfiler.endAttachmentDeferred(taczt$attachmentDeferredStarted);
    }

    /**
     * Every PoseStack constructed in the lambda comes from the pool instead. Each such borrow
     * happens between the enter at HEAD and the leave at RETURN.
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

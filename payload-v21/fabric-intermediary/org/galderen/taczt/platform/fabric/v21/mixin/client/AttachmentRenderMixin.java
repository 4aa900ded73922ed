/*
 * Replaces TACZ's static AttachmentRender.renderAttachment and hooks the render lambda
 * lambda$render$2. renderAttachment resolves the attachment through BulletRenderLookupCache, then
 * draws either its model (swapped for the LOD model at range) or a generic slot model, reporting
 * each draw time to GunRenderProfiler. Around the lambda, every PoseStack it would allocate is
 * borrowed from AttachmentPoseStackPool inside an enter/leave scope. The whole lambda is timed as
 * deferred attachment work through one shared static start time.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.functional.AttachmentRender;
import com.tacz.guns.client.renderer.item.AttachmentItemRenderer;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.util.RenderDistance;

import java.util.Optional;

import net.minecraft.class_1047;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.client.AttachmentPoseStackPool;
import org.galderen.taczt.platform.fabric.v21.client.BulletRenderLookupCache;
import org.galderen.taczt.platform.fabric.v21.client.GunRenderProfiler;
import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttachmentRender.class, remap = false)
public abstract class AttachmentRenderMixin
{
    /**
     * A single static slot, so it holds the start time of the most recently entered lambda call,
     * which the RETURN hook reads.
     */
    @Unique private static long taczt$attachmentDeferredStarted;

    /**
     * Resolves the attachment index through BulletRenderLookupCache and times
     * the model draw and the slot fallback draw.
     */
    @Overwrite
    public static void renderAttachment(
        class_1799 attachment,
        class_1799 gun,
        class_4587 poseStack,
        class_811 context,
        int light,
        int overlay
    )
    {
        // The pose moves down 1.5 units on y before any check, so the translation stays on the
        // stack even when the method returns early.
        poseStack.method_22904(0.0, -1.5, 0.0);
        // Stacks whose item is not an IAttachment draw nothing.
        if (!(attachment.method_7909() instanceof IAttachment attachmentItem)) {
            return;
        }
        class_2960 attachmentId = attachmentItem.getAttachmentId(attachment);
        Optional<ClientAttachmentIndex> index = BulletRenderLookupCache.getAttachmentIndex(attachmentId);
        if (index.isPresent()) {
            ClientAttachmentIndex attachmentIndex = index.get();
            BedrockAttachmentModel model = attachmentIndex.getAttachmentModel();
            class_2960 texture = attachmentIndex.getModelTexture();
            // An index that has no model or no texture draws nothing, not even the slot fallback.
            if (model == null || texture == null) {
                return;
            }
            Pair<BedrockAttachmentModel, class_2960> lodModel = attachmentIndex.getLodModel();
            // The LOD pair replaces both model and texture only when it exists, the pose lies
            // outside the high-poly render distance, and context.method_29998() is false.
            if (lodModel != null && !RenderDistance.inRenderHighPolyModelDistance(poseStack) && !context.method_29998()) {
                model = lodModel.getLeft();
                texture = lodModel.getRight();
            }
            // begin returns a start value that endAttachmentModel consumes, so only the
            // model.render call is counted.
            long profileStart = GunRenderProfiler.begin();
            model.render(attachment, gun, poseStack, context, class_1921.method_23576(texture), light, overlay);
            GunRenderProfiler.endAttachmentModel(profileStart);
        } else {
            // When no index is found, the slot fallback model is drawn into the client's shared
            // buffer source, with a render type built from class_1047.method_4539().
            class_4597.class_4598 buffer = class_310.method_1551().method_22940().method_23000();
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(class_1047.method_4539()));
            long profileStart = GunRenderProfiler.begin();
            AttachmentItemRenderer.SLOT_ATTACHMENT_MODEL.method_2828(poseStack, consumer, light, overlay, -1);
            GunRenderProfiler.endAttachmentFallback(profileStart);
        }
    }

    /**
     * Runs at lambda entry and opens the pose-stack pool scope; require = 1 makes application fail
     * if the lambda name no longer matches.
     */
    @Inject(
        method = "lambda$render$2",
        at = @At("HEAD"),
        require = 1
    )
    private void taczt$beginAttachmentPoseScope(CallbackInfo callback) {
        taczt$attachmentDeferredStarted = GunRenderProfiler.begin();
        AttachmentPoseStackPool.enter();
    }

    @Inject(
        method = "lambda$render$2",
        at = @At("RETURN"),
        require = 1
    )
    private void taczt$endAttachmentPoseScope(CallbackInfo callback) {
        // Closes the pool scope before ending the timer, pairing with the enter call in the HEAD
        // hook.
        AttachmentPoseStackPool.leave();
        GunRenderProfiler.endAttachmentDeferred(taczt$attachmentDeferredStarted);
    }

    /**
     * Each new PoseStack constructed in the lambda is replaced by one borrowed from the pool while
     * the scope opened by the HEAD hook is active.
     */
    @Redirect(
        method = "lambda$render$2",
        at =
            @At(
                value = "NEW",
                target = "Lnet/minecraft/class_4587;"
            ),
        require = 1
    )
    private class_4587 taczt$borrowAttachmentPoseStack() {
        return AttachmentPoseStackPool.borrow();
    }
}

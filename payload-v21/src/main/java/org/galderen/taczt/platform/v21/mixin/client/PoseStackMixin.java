/*
 * Recycles PoseStack.Pose objects per thread while BedrockPoseStackPool is active. popPose hands
 * removed poses to a thread-local deque, and pushPose takes one back and overwrites it from the
 * current top instead of allocating a copy.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;

import org.galderen.taczt.platform.v21.client.BedrockPoseStackPool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PoseStack.class)
public abstract class PoseStackMixin {
    /**
     * Each thread has its own deque, so no locking is needed and a pose is reused only on the
     * thread that popped it.
     */
    @org.spongepowered.asm.mixin.Unique
    private static final ThreadLocal<ArrayDeque<PoseStack.Pose>> taczt$poses =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Replaces the copy construction of the top pose in pushPose. Whenever pooling is off or the
     * deque is empty, it falls back to a normal copy.
     */
    @Redirect(method = "pushPose",
              at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"))
    private PoseStack.Pose taczt$copyPose(PoseStack.Pose source) {
        if (!BedrockPoseStackPool.isActive()) return source.copy();
        PoseStack.Pose reused = taczt$poses.get().pollFirst();
        if (reused == null) return source.copy();
        // All three pose fields are overwritten, so a reused pose matches a fresh copy. Without
        // the flag copy it would keep a stale trustedNormals from its last use.
        reused.pose().set(source.pose());
        reused.normal().set(source.normal());
        // The cast goes through Object because the compiler cannot see that Pose implements the
        // accessor, which mixin adds at load time.
        PoseNormalAccess access = (PoseNormalAccess) (Object) reused;
        access.taczt$trustedNormals(((PoseNormalAccess) (Object) source).taczt$trustedNormals());
        return reused;
    }

    /**
     * The removal still happens and its result is returned unchanged; the pose is additionally
     * pooled only while pooling is active and fewer than 96 are held. offerFirst paired with
     * pollFirst reuses the most recently popped pose first.
     */
    @Redirect(method = "popPose",
              at = @At(value = "INVOKE", target = "Ljava/util/Deque;removeLast()Ljava/lang/Object;"))
    private Object taczt$returnPose(Deque<?> stack) {
        Object removed = stack.removeLast();
        if (BedrockPoseStackPool.isActive()
                && removed instanceof PoseStack.Pose pose
                && taczt$poses.get().size() < 96) {
            taczt$poses.get().offerFirst(pose);
        }
        return removed;
    }
}

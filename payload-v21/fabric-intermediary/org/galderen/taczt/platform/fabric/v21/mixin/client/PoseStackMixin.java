/*
 * While BedrockPoseStackPool is active, recycles pose entries of the pose stack. popPose hands
 * each removed entry to a per-thread pool, and pushPose refills a pooled entry from the current
 * top instead of building a new one. When the pool is inactive, both methods behave as before.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_4587;

import org.galderen.taczt.platform.fabric.v21.client.BedrockPoseStackPool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_4587.class)
public abstract class PoseStackMixin {
    /**
     * Each thread has its own pool, so an entry never moves between threads.
     */
    @Unique
    private static final ThreadLocal<ArrayDeque<class_4587.class_4665>> taczt$poses = ThreadLocal.withInitial(ArrayDeque::new);

    @Redirect(method = "pushPose", at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"))
    private class_4587.class_4665 taczt$copyPose(class_4587.class_4665 source) {
        if (!BedrockPoseStackPool.isActive()) {
            return source.method_56822();
        }
        // Returns use offerFirst, so pollFirst takes the entry returned most recently; an empty
        // pool gives null.
        class_4587.class_4665 reused = taczt$poses.get().pollFirst();
        if (reused == null) {
            return source.method_56822();
        }
        // Both values and the trustedNormals flag come from source, so the reused entry holds the
        // same state as a fresh copy.
        reused.method_23761().set(source.method_23761());
        reused.method_23762().set(source.method_23762());
        ((PoseNormalAccess) (Object) reused).taczt$trustedNormals(((PoseNormalAccess) (Object) source).taczt$trustedNormals());
        return reused;
    }

    @Redirect(method = "popPose", at = @At(value = "INVOKE", target = "Ljava/util/Deque;removeLast()Ljava/lang/Object;"))
    private Object taczt$returnPose(Deque<?> stack) {
        Object removed = stack.removeLast();
        // An entry is pooled only while the pool is active and holds fewer than 96 entries; any
        // other entry is dropped.
        if (BedrockPoseStackPool.isActive() && removed instanceof class_4587.class_4665 pose && taczt$poses.get().size() < 96) {
            taczt$poses.get().offerFirst(pose);
        }
        return removed;
    }
}

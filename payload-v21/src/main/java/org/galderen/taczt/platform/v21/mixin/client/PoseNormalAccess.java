/*
 * Gives read and write access to PoseStack.Pose's trustedNormals flag, so pooled poses can carry
 * that flag over from their source.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PoseStack.Pose.class)
public interface PoseNormalAccess {
    @Accessor("trustedNormals")
    boolean taczt$trustedNormals();

    @Accessor("trustedNormals")
    void taczt$trustedNormals(boolean value);
}

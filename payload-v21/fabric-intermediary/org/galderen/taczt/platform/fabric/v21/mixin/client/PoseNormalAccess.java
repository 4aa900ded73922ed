/*
 * Gives read and write access to the trustedNormals field of class_4587.class_4665, so a pooled
 * pose can be refilled.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4587.class_4665.class)
public interface PoseNormalAccess {
    @Accessor("trustedNormals")
    boolean taczt$trustedNormals();

    @Accessor("trustedNormals")
    void taczt$trustedNormals(boolean value);
}

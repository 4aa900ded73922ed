/*
 * Targets ShaderStateTracker but declares no members, so it adds nothing to that class.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@SuppressWarnings("UnusedMixin")
@Pseudo
@Mixin(targets = "com.example.taczmeshloader.render.ShaderStateTracker", remap = false)
public abstract class MeshLoaderEventsMixin {
}

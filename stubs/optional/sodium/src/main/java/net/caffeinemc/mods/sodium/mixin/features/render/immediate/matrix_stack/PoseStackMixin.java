// Stand-in for Sodium's PoseStack mixin class: only its class file matters, as the marker the mod's
// PoseStackCompatibility looks for (with it, the mod leaves pose-stack pooling to Sodium).
package net.caffeinemc.mods.sodium.mixin.features.render.immediate.matrix_stack;

public class PoseStackMixin {
}

/*
 * Takes over drawing a box cube. Its polygons are turned once into compiled geometry held by the
 * cube. Each later compile call then either drops the cube as culled for the given pose or hands
 * it to a packed writer. If neither applies, the original vertex loop still runs. Drawing into a
 * GunMesh collector, or running in VANILLA mode, leaves the original method untouched.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;

import org.galderen.taczt.platform.forge.client.BedrockCubeCompiler;
import org.galderen.taczt.platform.forge.client.gpu.GunMesh;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockCubeBox.class, remap = false)
public abstract class BedrockCubeBoxMixin {
    @Shadow
    @Final
    private BedrockPolygon[] polygons;

    /**
     * Built lazily from polygons on the first compile that passes the guard, then reused by every
     * later call on this cube.
     */
    @Unique
    private BedrockCubeCompiler.CompiledGeometry taczt$geometry;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$compileGeometry(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final int light,
            final int overlay,
            final float red,
            final float green,
            final float blue,
            final float alpha,
            final CallbackInfo ci
    ) {
        // Collector consumers and VANILLA mode get the original per-vertex output, with no
        // geometry built or cached.
        if (consumer instanceof GunMesh.Collector || BedrockCubeCompiler.mode() == BedrockCubeCompiler.Mode.VANILLA) {
            return;
        }

        BedrockCubeCompiler.CompiledGeometry geometry = this.taczt$geometry;
        if (geometry == null) {
            geometry = BedrockCubeCompiler.prepare(this.polygons);
            this.taczt$geometry = geometry;
        }

        // The check short-circuits, so culled geometry is never passed to tryPacked. When
        // tryPacked returns false, the callback is left uncancelled and the original compile
        // writes the vertices.
        if (BedrockCubeCompiler.culled(geometry, pose)
                || BedrockCubeCompiler.tryPacked(
                geometry, pose, consumer, light, overlay, red, green, blue, alpha
        )) {
            ci.cancel();
        }
    }
}

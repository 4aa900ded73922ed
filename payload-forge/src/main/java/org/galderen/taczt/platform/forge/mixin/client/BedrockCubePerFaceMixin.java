/*
 * Takes over drawing a cube with per-face data, using the same cached compiled geometry as the box
 * variant. It adds a third route: when the compiler reports that the geometry omits empty faces,
 * the compiler's own compile writes the vertices. Only when culling, packing and that route all
 * decline does the original method run. GunMesh collectors and VANILLA mode always use the
 * original method.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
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

@Mixin(value = BedrockCubePerFace.class, remap = false)
public abstract class BedrockCubePerFaceMixin {
    @Shadow
    @Final
    private BedrockPolygon[] polygons;

    /**
     * Prepared from polygons on first use and kept for the cube's lifetime, so prepare runs at
     * most once per instance.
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
        // Returning here skips geometry preparation entirely, so the cache stays null until a
        // non-collector, non-VANILLA call arrives.
        if (consumer instanceof GunMesh.Collector || BedrockCubeCompiler.mode() == BedrockCubeCompiler.Mode.VANILLA) {
            return;
        }

        BedrockCubeCompiler.CompiledGeometry geometry = this.taczt$geometry;
        if (geometry == null) {
            geometry = BedrockCubeCompiler.prepare(this.polygons);
            this.taczt$geometry = geometry;
        }

        // Order matters: culling is checked before any vertex is written, and packed output is
        // tried before the per-face compile. Each branch that draws or drops the cube cancels the
        // original so nothing is emitted twice.
        if (BedrockCubeCompiler.culled(geometry, pose)) {
            ci.cancel();
        } else if (BedrockCubeCompiler.tryPacked(
                geometry, pose, consumer, light, overlay, red, green, blue, alpha
        )) {
            ci.cancel();
        } else if (BedrockCubeCompiler.omitsEmptyFaces(geometry, this.polygons)) {
            BedrockCubeCompiler.compile(
                    geometry, pose, consumer, light, overlay, red, green, blue, alpha
            );
            ci.cancel();
        }
    }
}

/*
 * Intercepts BedrockCubePerFace.compile unless the builder is a GunMesh.Collector or the mode is
 * VANILLA, and prepares the cube's CompiledGeometry once per instance. It then tries three paths
 * in order: drop the cube when culled, write it through tryPacked, or, when omitsEmptyFaces holds,
 * write it with BedrockCubeCompiler.compile. The original compile is cancelled after any path that
 * handles the cube, and runs as before when none applies.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;

import org.galderen.taczt.platform.v21.client.BedrockCubeCompiler;
import org.galderen.taczt.platform.v21.client.gpu.GunMesh;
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
     * Lazily built from polygons on the first non-vanilla compile, then reused for every later
     * call on this cube.
     */
    @Unique
    private BedrockCubeCompiler.CompiledGeometry taczt$geometry;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$compileGeometry(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, float r, float g, float b, float a, CallbackInfo ci) {
        // Collector builders and VANILLA mode return here without touching the geometry, so the
        // original compile writes the vertices.
        if (builder instanceof GunMesh.Collector || BedrockCubeCompiler.mode() == BedrockCubeCompiler.Mode.VANILLA) {
            return;
        }
        BedrockCubeCompiler.CompiledGeometry geometry = this.taczt$geometry;
        if (geometry == null) {
            geometry = BedrockCubeCompiler.prepare(this.polygons);
            this.taczt$geometry = geometry;
        }
        if (BedrockCubeCompiler.culled(geometry, pose)) {
            ci.cancel();
            return;
        }
        if (BedrockCubeCompiler.tryPacked(geometry, pose, builder, light, overlay, r, g, b, a)) {
            ci.cancel();
            return;
        }
        // When omitsEmptyFaces returns true for this geometry and polygon array, the compiled
        // geometry is written directly. Otherwise the original per-face compile still runs.
        if (BedrockCubeCompiler.omitsEmptyFaces(geometry, this.polygons)) {
            BedrockCubeCompiler.compile(geometry, pose, builder, light, overlay, r, g, b, a);
            ci.cancel();
        }
    }
}

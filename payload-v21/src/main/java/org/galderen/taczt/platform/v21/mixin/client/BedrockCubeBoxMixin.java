/*
 * Intercepts BedrockCubeBox.compile unless the builder is a GunMesh.Collector or
 * BedrockCubeCompiler is in VANILLA mode. The cube's polygons are prepared once into
 * CompiledGeometry and kept on the instance. Each call then either drops the cube because culled
 * returns true for the pose, or writes it through tryPacked. In both cases the original compile is
 * cancelled; when tryPacked returns false, the original compile runs unchanged.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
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

@Mixin(value = BedrockCubeBox.class, remap = false)
public abstract class BedrockCubeBoxMixin {
    @Shadow
    @Final
    private BedrockPolygon[] polygons;

    /**
     * Built lazily on the first non-vanilla compile and reused for every later call on this cube.
     */
    @Unique
    private BedrockCubeCompiler.CompiledGeometry taczt$geometry;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$compileGeometry(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, float r, float g, float b, float a, CallbackInfo ci) {
        if (builder instanceof GunMesh.Collector || BedrockCubeCompiler.mode() == BedrockCubeCompiler.Mode.VANILLA) {
            return;
        }
        BedrockCubeCompiler.CompiledGeometry geometry = this.taczt$geometry;
        if (geometry == null) {
            geometry = BedrockCubeCompiler.prepare(this.polygons);
            this.taczt$geometry = geometry;
        }
        // culled is checked first, so tryPacked only runs for cubes that are not culled. If both
        // return false, the original compile emits the polygons.
        if (BedrockCubeCompiler.culled(geometry, pose)
                || BedrockCubeCompiler.tryPacked(geometry, pose, builder, light, overlay, r, g, b, a)) {
            ci.cancel();
        }
    }
}

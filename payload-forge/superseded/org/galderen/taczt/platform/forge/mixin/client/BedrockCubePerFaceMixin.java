/*
 * Overwrites BedrockCubePerFace.compile to prepare a CompiledGeometry from the polygons lazily on
 * first use. It then hands the geometry to BedrockCubeCompiler.compile on each call along with the
 * pose, light, overlay and colour arguments.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;

import org.galderen.taczt.platform.forge.client.BedrockCubeCompiler;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = BedrockCubePerFace.class, remap = false)
public abstract class BedrockCubePerFaceMixin {
    @Shadow
    @Final
    private BedrockPolygon[] polygons;

    /**
     * Per-instance geometry, filled by the first compile call and reused by later calls. The final
     * polygons field keeps the source array reference fixed.
     */
    @Unique
    private BedrockCubeCompiler.CompiledGeometry taczt$geometry;

    @Overwrite
    public void compile(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                        int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        BedrockCubeCompiler.CompiledGeometry geometry = taczt$geometry;
        // Only the first call pays for prepare; later calls find the field already set and skip
        // straight to compile.
        if (geometry == null) {
            geometry = BedrockCubeCompiler.prepare(polygons);
            taczt$geometry = geometry;
        }
        BedrockCubeCompiler.compile(geometry, pose, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}

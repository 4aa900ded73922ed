/*
 * Intercepts BedrockCubeBox.compile so that BedrockCubeCompiler can take over vertex output for a
 * cube. On first use the cube's polygons are prepared into CompiledGeometry and kept on the
 * instance. Each later call either culls the cube or writes it through the packed path, and in
 * both cases cancels TACZ's compile; otherwise the original compile runs. GunMesh collectors and
 * VANILLA mode bypass the hook entirely.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.galderen.taczt.platform.fabric.v21.client.BedrockCubeCompiler;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GunMesh;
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

    @Unique private BedrockCubeCompiler.CompiledGeometry taczt$geometry;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$compileGeometry(
        class_4587.class_4665 pose,
        class_4588 consumer,
        int light,
        int overlay,
        float red,
        float green,
        float blue,
        float alpha,
        CallbackInfo ci
    ) {
        // GunMesh collectors receive the original polygon output, so the hook steps aside for
        // them.
        if (consumer instanceof GunMesh.Collector) return;
        if (BedrockCubeCompiler.mode() == BedrockCubeCompiler.Mode.VANILLA) return;
        BedrockCubeCompiler.CompiledGeometry geometry = taczt$geometry;
        // Preparation is lazy and runs once per cube; it relies on the final polygons array, and
        // the cached geometry is not rebuilt later.
        if (geometry == null) {
            geometry = BedrockCubeCompiler.prepare(polygons);
            taczt$geometry = geometry;
        }
        // Skip the original compile when the cube is culled or was written by the packed path.
        if (BedrockCubeCompiler.culled(geometry, pose)
            || BedrockCubeCompiler.tryPacked(geometry, pose, consumer, light, overlay, red, green, blue, alpha)
        ) ci.cancel();
    }
}

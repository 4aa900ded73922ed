/*
 * Intercepts the per-face cube's compile call and decides, in a fixed order, whether to let the
 * original run or to handle the cube itself. Collector consumers and the VANILLA mode always fall
 * through to the original body. Otherwise, geometry is prepared once and then either culled,
 * emitted through the packed path, or emitted by the compiler. The original body still runs when
 * the compiler reports that the cube keeps empty faces.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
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

@Mixin(value = BedrockCubePerFace.class, remap = false)
public abstract class BedrockCubePerFaceMixin {
    @Shadow
    @Final
    private BedrockPolygon[] polygons;

    /**
     * Built lazily on the first non-collector, non-VANILLA compile and reused for every later call
     * on this cube instance.
     */
    @Unique
    private BedrockCubeCompiler.CompiledGeometry taczt$geometry;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void taczt$compileGeometry(
        class_4587.class_4665 pose,
        class_4588 vertexConsumer,
        int light,
        int overlay,
        float r,
        float g,
        float b,
        float a,
        CallbackInfo ci
    ) {
        // Returning without ci.cancel() runs the original compile, so GunMesh collectors always
        // receive the stock vertex output.
        if (vertexConsumer instanceof GunMesh.Collector) {
            return;
        }
        if (BedrockCubeCompiler.mode() == BedrockCubeCompiler.Mode.VANILLA) {
            return;
        }
        BedrockCubeCompiler.CompiledGeometry prepared = taczt$geometry;
        if (prepared == null) {
            prepared = BedrockCubeCompiler.prepare(this.polygons);
            taczt$geometry = prepared;
        }
        // A culled cube is cancelled before anything is written, so it emits no vertices at all.
        if (BedrockCubeCompiler.culled(prepared, pose)) {
            ci.cancel();
            return;
        }
        if (BedrockCubeCompiler.tryPacked(prepared, pose, vertexConsumer, light, overlay, r, g, b, a)) {
            ci.cancel();
            return;
        }
        // When this check fails, the original method emits the polygons.
        if (!BedrockCubeCompiler.omitsEmptyFaces(prepared, this.polygons)) {
            return;
        }

        BedrockCubeCompiler.compile(prepared, pose, vertexConsumer, light, overlay, r, g, b, a);
        ci.cancel();
    }
}

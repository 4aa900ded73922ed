/*
 * Replaces the mesh loader's compileConsumer with MeshVertexEmitter.emit, unless GpuGunRenderer
 * says the native mesh loader path is in use. The mesh's baked positions, normals and UVs are read
 * from shadowed per-axis arrays and passed along with its vertex count and the draw arguments.
 * When emit is used, the original method does not run.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.galderen.taczt.platform.forge.client.MeshVertexEmitter;
import org.galderen.taczt.platform.forge.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.example.taczmeshloader.core.PolyMesh", remap = false)
public abstract class MeshLoaderConsumerMixin {
    /**
     * Positions, normals and texture coordinates are split into one array per component: X, Y, Z,
     * NX, NY, NZ, U and V.
     */
    @Shadow @Final
    private float[] bakedX;

    @Shadow @Final
    private float[] bakedY;

    @Shadow @Final
    private float[] bakedZ;

    @Shadow @Final
    private float[] bakedNX;

    @Shadow @Final
    private float[] bakedNY;

    @Shadow @Final
    private float[] bakedNZ;

    @Shadow @Final
    private float[] bakedU;

    @Shadow @Final
    private float[] bakedV;

    /**
     * Passed to emit alongside the arrays as the mesh's vertex count.
     */
    @Shadow @Final
    private int vertexCount;

    @Inject(method = "compileConsumer", at = @At("HEAD"), cancellable = true)
    private void taczt$emitMesh(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final int light,
            final int overlay,
            final float r,
            final float g,
            final float b,
            final float a,
            final CallbackInfo ci
    ) {
        // On the native path, the original compileConsumer runs unchanged.
        if (GpuGunRenderer.useNativeMeshLoaderPath()) {
            return;
        }

        // Arguments go in the order pose, consumer, count, positions, normals, UVs, then light,
        // overlay and the colour components.
        MeshVertexEmitter.emit(
                pose, consumer, this.vertexCount, this.bakedX, this.bakedY, this.bakedZ,
                this.bakedNX, this.bakedNY, this.bakedNZ, this.bakedU, this.bakedV,
                light, overlay, r, g, b, a
        );
        // Cancelling after emit keeps the original method from writing the same vertices again.
        ci.cancel();
    }
}

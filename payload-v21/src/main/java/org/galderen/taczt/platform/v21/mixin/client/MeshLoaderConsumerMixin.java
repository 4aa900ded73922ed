/*
 * Takes over vertex emission for an optionally present mesh-loader class. When GpuGunRenderer does
 * not choose the native path, the shadowed baked vertex arrays are fed straight into
 * MeshVertexEmitter and the original method is cancelled.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.galderen.taczt.platform.v21.client.MeshVertexEmitter;
import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;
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
     * The baked per-vertex arrays and vertexCount are read in place from the target and passed on
     * as-is. The emitter receives vertexCount alongside them, which it needs to know how many
     * entries to consume.
     */
    @Shadow @Final private float[] bakedX;
    @Shadow @Final private float[] bakedY;
    @Shadow @Final private float[] bakedZ;
    @Shadow @Final private float[] bakedNX;
    @Shadow @Final private float[] bakedNY;
    @Shadow @Final private float[] bakedNZ;
    @Shadow @Final private float[] bakedU;
    @Shadow @Final private float[] bakedV;
    @Shadow @Final private int vertexCount;

    /**
     * Cancellable at HEAD: the native branch returns without cancelling so the original body runs,
     * and the other branch cancels after emitting so the geometry is not written twice.
     */
    @Inject(method = "compileConsumer", at = @At("HEAD"), cancellable = true)
    private void taczt$emitMesh(PoseStack.Pose pose, VertexConsumer consumer,
                                int light, int overlay,
                                float r, float g, float b, float a, CallbackInfo ci) {
        if (GpuGunRenderer.useNativeMeshLoaderPath()) {
            return;
        }
        MeshVertexEmitter.emit(pose, consumer, vertexCount, bakedX, bakedY, bakedZ, bakedNX, bakedNY, bakedNZ, bakedU, bakedV,
                light, overlay, r, g, b, a);
        ci.cancel();
    }
}

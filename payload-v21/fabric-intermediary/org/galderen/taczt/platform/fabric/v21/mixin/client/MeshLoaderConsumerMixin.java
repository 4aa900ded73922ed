/*
 * Replaces PolyMesh.compileConsumer with a write through MeshVertexEmitter, unless
 * GpuGunRenderer.useNativeMeshLoaderPath() is true. The shadowed baked arrays hold per-vertex
 * position, normal and texture coordinates. They are passed with vertexCount, together with the
 * pose, consumer, light, overlay and colour that the call received.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.galderen.taczt.platform.fabric.v21.client.MeshVertexEmitter;
import org.galderen.taczt.platform.fabric.v21.client.gpu.GpuGunRenderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("UnusedMixin")
@Pseudo
@Mixin(targets = "com.example.taczmeshloader.core.PolyMesh", remap = false)
public abstract class MeshLoaderConsumerMixin {
    /**
     * These are parallel arrays: index i of each array describes vertex i, up to vertexCount.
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

    @Inject(method = "compileConsumer", at = @At("HEAD"), cancellable = true)
    private void taczt$emitMesh(
            class_4587.class_4665 pose,
            class_4588 consumer,
            int light,
            int overlay,
            float r,
            float g,
            float b,
            float a,
            CallbackInfo ci
    ) {
        // On the native path the hook returns without cancelling, so the original compileConsumer
        // body runs instead.
        if (GpuGunRenderer.useNativeMeshLoaderPath()) {
            return;
        }
        MeshVertexEmitter.emit(
                pose,
                consumer,
                this.vertexCount,
                this.bakedX,
                this.bakedY,
                this.bakedZ,
                this.bakedNX,
                this.bakedNY,
                this.bakedNZ,
                this.bakedU,
                this.bakedV,
                light,
                overlay,
                r,
                g,
                b,
                a
        );
        // Cancelling at HEAD skips the original body, so the vertices are written once, by the
        // emitter alone.
        ci.cancel();
    }
}

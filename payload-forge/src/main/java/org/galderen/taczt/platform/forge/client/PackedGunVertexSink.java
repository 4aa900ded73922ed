/*
 * Lets a vertex buffer take a whole compiled cube with pose, light, overlay and color in one
 * boolean-returning call.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;

public interface PackedGunVertexSink {
    boolean taczt$writeCube(
            BedrockCubeCompiler.CompiledGeometry geometry,
            PoseStack.Pose matrices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    );
}

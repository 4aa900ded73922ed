/*
 * Lets a vertex consumer take a whole compiled cube geometry in one call, reporting success.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.PoseStack;

public interface PackedGunVertexSink {
    boolean taczt$writeCube(BedrockCubeCompiler.CompiledGeometry geometry, PoseStack.Pose pose, int packedLight, int packedOverlay, float red, float green, float blue, float alpha);
}

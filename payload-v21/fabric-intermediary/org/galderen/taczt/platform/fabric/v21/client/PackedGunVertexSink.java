package org.galderen.taczt.platform.fabric.v21.client;

import net.minecraft.class_4587;

/**
 * A single hook through which an implementer writes one compiled cube with a pose, lightmap,
 * overlay and RGBA tint, reporting the outcome as a boolean.
 */
public interface PackedGunVertexSink {
    boolean taczt$writeCube(
            BedrockCubeCompiler.CompiledGeometry geometry,
            class_4587.class_4665 pose,
            int lightmap,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    );
}

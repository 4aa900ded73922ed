// Stand-in for the gun mod's (1.21.1 build) ARCompat: asks whether the Accelerated Rendering mod takes over drawing
// (while it draws the level, the hand or the GUI), and keeps, for that mod's draws, the mesh of each bedrock part.
package com.tacz.guns.compat.ar;

import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ARCompat {
    private static final String PACKAGE = "com.github.argon4w.acceleratedrendering.";
    private static final boolean PRESENT = ARCompat.class.getClassLoader()
            .getResource(PACKAGE.replace('.', '/') + "core/CoreFeature.class") != null;

    private ARCompat() {
    }

    /** Bedrock parts' meshes, each built once from the cubes its part had then. */
    private static final Map<BedrockPart, List<BedrockCube>> MESHES = new HashMap<>();

    public static boolean shouldAccelerate() {
        return PRESENT && (CoreFeature.isRenderingLevel() || CoreFeature.isRenderingHand() || CoreFeature.isRenderingGui());
    }

    /** The cubes a part draws while the mod draws: its mesh, looked up in (or first added to) the mesh map. */
    public static List<BedrockCube> partMesh(BedrockPart part) {
        List<BedrockCube> mesh = MESHES.get(part);
        if (mesh == null) {
            mesh = List.copyOf(part.cubes);
            MESHES.put(part, mesh);
        }
        return mesh;
    }

    /** True for that mod's own vertex consumers. */
    public static boolean isAccelerated(VertexConsumer consumer) {
        return PRESENT && consumer.getClass().getName().startsWith(PACKAGE);
    }
}

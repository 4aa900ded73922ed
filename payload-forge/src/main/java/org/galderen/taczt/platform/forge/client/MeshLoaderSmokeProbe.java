/*
 * When the smoke-mesh property is set, checks once that a class loaded by name declares at least
 * one method whose name contains "taczt$", logging a pass line or throwing if the class is absent
 * or no such method exists.
 */
package org.galderen.taczt.platform.forge.client;

import java.util.Arrays;

import org.galderen.taczt.platform.forge.TacztForge;

public final class MeshLoaderSmokeProbe {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke.mesh");
    private static boolean checked;

    private MeshLoaderSmokeProbe() {
    }

    public static void check() {
        if (!ENABLED || checked) return;
        // Marked before the lookup, so a failure is not retried.
        checked = true;
        try {
            Class<?> target = Class.forName("com.example.taczmeshloader.core.PolyMesh");
            if (Arrays.stream(target.getDeclaredMethods()).noneMatch(m -> m.getName().contains("taczt$"))) {
                throw new IllegalStateException("Mesh loader optimizer did not inject");
            }
            TacztForge.logBenchmark("MESH_MIXIN_PASS");
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("Missing mesh loader for smoke test", failure);
        }
    }
}

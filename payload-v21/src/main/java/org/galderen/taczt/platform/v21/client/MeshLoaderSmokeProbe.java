/*
 * Runs a one-time smoke check, enabled by the system property taczt.smoke.mesh, that the mesh
 * loader class was loaded and modified; it logs a pass marker or throws.
 */
package org.galderen.taczt.platform.v21.client;

import java.util.Arrays;

import org.galderen.taczt.platform.v21.TacztForge;

public final class MeshLoaderSmokeProbe {
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke.mesh");
    /**
     * Set before the lookup, so a failed check throws once and is not retried.
     */
    private static boolean checked;

    private MeshLoaderSmokeProbe() {
    }

    public static void check() {
        if (!ENABLED || checked) {
            return;
        }
        checked = true;
        try {
            Class<?> target = Class.forName("com.example.taczmeshloader.core.PolyMesh");
            // Takes any declared method whose name contains "taczt$" as proof of injection; none
            // at all fails the check.
            if (Arrays.stream(target.getDeclaredMethods()).noneMatch(m -> m.getName().contains("taczt$"))) {
                throw new IllegalStateException("Mesh loader optimizer did not inject");
            }
            TacztForge.logBenchmark("MESH_MIXIN_PASS");
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("Missing mesh loader for smoke test", failure);
        }
    }
}

/*
 * Runs an opt-in, one-time smoke test. It loads PolyMesh, requires at least one declared method
 * whose name contains the injected prefix, and logs a pass marker. A missing class or missing
 * injection throws IllegalStateException.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import java.util.Arrays;

import org.galderen.taczt.platform.fabric.v21.TacztForge;

public final class MeshLoaderSmokeProbe {
    /**
     * Reads a JVM system property once at class load. The flag is true only when the property
     * equals "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("taczt.smoke.mesh");
    private static boolean checked;

    private MeshLoaderSmokeProbe() {
    }

    public static void check() {
        if (!ENABLED || checked) {
            return;
        }
        // Set before the checks, so a failing probe throws only on its first call.
        checked = true;
        try {
            Class<?> target = Class.forName("com.example.taczmeshloader.core.PolyMesh");
            // Injected mixin methods carry the "taczt$" prefix.
            if (Arrays.stream(target.getDeclaredMethods())
                    .noneMatch(m -> m.getName().contains("taczt$"))) {
                throw new IllegalStateException("Mesh loader optimizer did not inject");
            }
            TacztForge.logBenchmark("MESH_MIXIN_PASS");
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("Missing mesh loader for smoke test", failure);
        }
    }
}

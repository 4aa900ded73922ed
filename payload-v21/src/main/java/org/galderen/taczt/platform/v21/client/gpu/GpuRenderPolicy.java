/*
 * Stateless helpers that turn the render mode, shader state and string overrides into yes-or-no
 * choices.
 */
package org.galderen.taczt.platform.v21.client.gpu;

final class GpuRenderPolicy {
    private GpuRenderPolicy() {}

    static boolean nativeShaderFrame(GpuGunRenderer.Mode mode, boolean shader, boolean autoShaderGpu) {
        return mode != GpuGunRenderer.Mode.OFF && shader && !autoShaderGpu;
    }

    static boolean shaderGpuEnabled(String irisIgnored, String gpuOverride, boolean autoShaderGpu, String packId) {
        // A non-null override decides on its own: only "true", in any case, enables, and any other
        // text disables.
        if (gpuOverride != null) return Boolean.parseBoolean(gpuOverride);
        return shaderDirectEnabled(irisIgnored) || autoShaderGpu || IrisDirectSource.supportedPack(packId);
    }

    static boolean shaderDirectEnabled(String override) {
        return Boolean.parseBoolean(override);
    }

    static boolean nativeDisplayContext(GpuGunRenderer.Mode mode, boolean gui, boolean itemFrame) {
        // The item-frame flag has no effect on the result.
        return mode == GpuGunRenderer.Mode.AUTO && gui;
    }
}

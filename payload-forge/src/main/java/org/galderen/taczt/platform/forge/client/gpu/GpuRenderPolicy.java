/*
 * Makes pure decisions on when the GPU gun renderer runs, based on mode, shader pack state and
 * string overrides.
 */
package org.galderen.taczt.platform.forge.client.gpu;

final class GpuRenderPolicy {
    private GpuRenderPolicy() {
    }

    static boolean nativeShaderFrame(GpuGunRenderer.Mode mode, boolean shaderPackActive, boolean autoShaderGpu) {
        return mode != GpuGunRenderer.Mode.OFF && shaderPackActive && !autoShaderGpu;
    }

    static boolean shaderGpuEnabled(String irisOverride, String shaderOverride, boolean autoOptIn, String packName) {
        // A non-null shaderOverride decides on its own, and any text other than true, ignoring
        // case, means false. When it is null, any one of the three opt-ins enables the renderer.
        if (shaderOverride != null) {
            return Boolean.parseBoolean(shaderOverride);
        }
        return shaderDirectEnabled(irisOverride) || autoOptIn || IrisDirectSource.supportedPack(packName);
    }

    static boolean shaderDirectEnabled(String irisOverride) {
        return Boolean.parseBoolean(irisOverride);
    }

    static boolean nativeDisplayContext(GpuGunRenderer.Mode mode, boolean gui, boolean itemFrame) {
        // Returns true only in AUTO mode inside a GUI.
        return mode == GpuGunRenderer.Mode.AUTO && gui;
    }
}

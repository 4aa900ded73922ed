package org.galderen.taczt.platform.fabric.v21.client.gpu;

/** Pure predicates for backend selection. */
final class GpuRenderPolicy {
    private GpuRenderPolicy() {}

    static boolean nativeShaderFrame(GpuGunRenderer.Mode mode, boolean shaderPackActive, boolean autoShaderGpu) {
        // The native path is used whenever a shader pack is active and GPU rendering under shaders
        // is not enabled, in any mode except OFF.
        return mode != GpuGunRenderer.Mode.OFF && shaderPackActive && !autoShaderGpu;
    }

    static boolean shaderGpuEnabled(String irisOverride, String shaderOverride, boolean autoOptIn, String packName) {
        // An explicit shader override decides alone, even when it is "false"; with no override,
        // any of the other three conditions enables GPU rendering.
        return shaderOverride != null ? Boolean.parseBoolean(shaderOverride)
                : shaderDirectEnabled(irisOverride) || autoOptIn || IrisDirectSource.supportedPack(packName);
    }

    static boolean shaderDirectEnabled(String irisOverride) { return Boolean.parseBoolean(irisOverride); }

    static boolean nativeDisplayContext(GpuGunRenderer.Mode mode, boolean gui, boolean itemFrame) {
        // Only GUI rendering in AUTO mode takes the native path; item frames do not.
        return mode == GpuGunRenderer.Mode.AUTO && gui;
    }
}

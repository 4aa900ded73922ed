// Stand-in for Iris (1.21.1)'s public API (IrisApi), written from the mod's reflective caller (IrisGpuBridge) and
// the gun mod's IrisCompat (isRenderingShadowPass).
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.getCurrentPackName() != null;
    }

    /** The stand-in pipeline draws no shadow pass (IrisRenderingPipeline.renderShadows has no shadow geometry). */
    public boolean isRenderingShadowPass() {
        return false;
    }
}

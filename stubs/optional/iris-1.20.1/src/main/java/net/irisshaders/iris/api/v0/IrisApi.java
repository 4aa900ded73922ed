// Stand-in for Oculus (Iris for Forge 1.20.1)'s public API (IrisApi), written from the mod's reflective callers (IrisGpuBridge, FirstPersonProbe).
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
}

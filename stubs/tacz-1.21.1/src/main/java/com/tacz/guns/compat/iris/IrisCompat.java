// Stand-in for the gun mod's (1.21.1 build) IrisCompat: asks the Iris shader mod, when present, about shader packs and shadow passes.
package com.tacz.guns.compat.iris;

import java.lang.reflect.Method;

public final class IrisCompat {
    private static final Object API = irisApi();

    private IrisCompat() {
    }

    public static boolean isUsingRenderPack() {
        return ask("isShaderPackInUse");
    }

    public static boolean isRenderShadow() {
        return ask("isRenderingShadowPass");
    }

    private static boolean ask(String method) {
        if (API == null) {
            return false;
        }
        try {
            Method query = API.getClass().getMethod(method);
            return (Boolean) query.invoke(API);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Iris's public API singleton, or null without Iris. */
    private static Object irisApi() {
        try {
            return Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}

// Stand-in for the gun mod's OculusCompat (asks the shader-pack mod about its state), written from the mod's callers:
// a pack is in use when Oculus is there and its API says so; the stand-in world draws nothing in a shadow pass.
package com.tacz.guns.compat.oculus;

public final class OculusCompat {
    private OculusCompat() {
    }

    public static boolean isRenderShadow() {
        return false;
    }

    public static boolean isUsingRenderPack() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            return (boolean) api.getMethod("isShaderPackInUse").invoke(api.getMethod("getInstance").invoke(null));
        } catch (ClassNotFoundException absent) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

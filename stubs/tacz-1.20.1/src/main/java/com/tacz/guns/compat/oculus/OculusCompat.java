// Stand-in for the gun mod's OculusCompat (asks the shader-pack mod about its state), written from the mod's callers.
// No shader-pack mod is present in the stand-in world: no shadow pass, no pack in use.
package com.tacz.guns.compat.oculus;

public final class OculusCompat {
    private OculusCompat() {
    }

    public static boolean isRenderShadow() {
        return false;
    }

    public static boolean isUsingRenderPack() {
        return false;
    }
}

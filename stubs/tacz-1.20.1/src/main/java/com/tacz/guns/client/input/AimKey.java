// Stand-in for the gun mod's AimKey (the aim key mapping), written from the mod's callers.
package com.tacz.guns.client.input;

import net.minecraft.client.KeyMapping;

public final class AimKey {
    /** Aim on the right mouse button. */
    public static final KeyMapping AIM_KEY_2 = new KeyMapping("key.tacz.aim.desc", 1, "key.category.tacz");

    private AimKey() {
    }
}

// Stand-in for the gun mod's (1.21.1 build) AimKey: the aim key binding.
package com.tacz.guns.client.input;

import net.minecraft.client.KeyMapping;

public final class AimKey {
    /** Right mouse button (GLFW button 1). */
    public static final KeyMapping AIM_KEY_2 = new KeyMapping("key.tacz.aim", 1, "key.category.tacz");

    private AimKey() {
    }
}

// Stand-in for the gun mod's ShootKey (the shoot key mapping), written from the mod's callers.
package com.tacz.guns.client.input;

import net.minecraft.client.KeyMapping;

public final class ShootKey {
    /** Shoot on the left mouse button. */
    public static final KeyMapping SHOOT_KEY = new KeyMapping("key.tacz.shoot.desc", 0, "key.category.tacz");

    private ShootKey() {
    }
}

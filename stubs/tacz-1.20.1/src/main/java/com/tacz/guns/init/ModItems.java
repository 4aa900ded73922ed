// Stand-in for the gun mod's item holders (tacz:modern_kinetic_gun, tacz:attachment), written from the mod's callers.
package com.tacz.guns.init;

import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;

public final class ModItems {
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = new ModernKineticGunItem();
    public static final AttachmentItem ATTACHMENT = new AttachmentItem();

    private ModItems() {
    }
}

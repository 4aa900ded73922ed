// Stand-in for the gun mod's (1.21.1 build) RefitTransform: which attachment slot the refit screen's preview looks at.
package com.tacz.guns.client.animation.screen;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.gui.GunRefitScreen;

import net.minecraft.client.Minecraft;

public final class RefitTransform {
    private static AttachmentType currentView;

    private RefitTransform() {
    }

    /** The slot the preview looks at, or null for the whole gun. */
    public static AttachmentType getCurrentView() {
        return currentView;
    }

    /** Switches the preview to the slot; false when no refit screen is open. */
    public static boolean changeRefitScreenView(AttachmentType type) {
        if (!(Minecraft.getInstance().screen instanceof GunRefitScreen)) {
            return false;
        }
        currentView = type;
        return true;
    }
}

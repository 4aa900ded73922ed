// Stand-in for the gun mod's (1.21.1 build) AttachmentItemRenderer: holds the shared slot placeholder model.
package com.tacz.guns.client.renderer.item;

import com.tacz.guns.client.model.SlotModel;

public class AttachmentItemRenderer {
    public static final SlotModel SLOT_ATTACHMENT_MODEL = new SlotModel();
}

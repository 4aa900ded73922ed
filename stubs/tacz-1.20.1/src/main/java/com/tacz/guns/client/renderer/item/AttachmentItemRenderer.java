// Stand-in for the gun mod's AttachmentItemRenderer (holds the slot model drawn for unknown attachments), written from the mod's callers.
package com.tacz.guns.client.renderer.item;

import com.tacz.guns.client.model.SlotModel;

public class AttachmentItemRenderer {
    public static final SlotModel SLOT_ATTACHMENT_MODEL = new SlotModel();
}

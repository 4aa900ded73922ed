// Stand-in for the gun mod's (1.21.1 build) attachment item: every attachment is this item, told apart by the id on the stack.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAttachment;

import net.minecraft.world.item.Item;

public class AttachmentItem extends Item implements IAttachment {
    public static final AttachmentItem INSTANCE = new AttachmentItem();

    private AttachmentItem() {
        super(new Item.Properties());
    }
}

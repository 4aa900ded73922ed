// Stand-in for the gun mod's (1.21.1 build) AttachmentItemBuilder: builds an attachment stack with its id.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.item.AttachmentItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentItemBuilder {
    private ResourceLocation id;

    private AttachmentItemBuilder() {
    }

    public static AttachmentItemBuilder create() {
        return new AttachmentItemBuilder();
    }

    public AttachmentItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public ItemStack build() {
        if (id == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(AttachmentItem.INSTANCE);
        stack.set(IAttachment.ATTACHMENT_ID, id);
        return stack;
    }
}

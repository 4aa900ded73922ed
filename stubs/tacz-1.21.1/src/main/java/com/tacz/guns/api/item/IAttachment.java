// Stand-in for the gun mod's (1.21.1 build) IAttachment: implemented by attachment items.
package com.tacz.guns.api.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    DataComponentType<ResourceLocation> ATTACHMENT_ID = DataComponentType.<ResourceLocation>builder().build();

    default ResourceLocation getAttachmentId(ItemStack attachment) {
        return attachment.get(ATTACHMENT_ID);
    }
}

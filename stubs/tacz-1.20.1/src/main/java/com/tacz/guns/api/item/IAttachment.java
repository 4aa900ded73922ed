// Stand-in for the gun mod's IAttachment (attachment item API), written from the mod's callers.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    ResourceLocation getAttachmentId(ItemStack attachment);
}

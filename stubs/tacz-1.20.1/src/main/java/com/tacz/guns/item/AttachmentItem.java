// Stand-in for the gun mod's attachment item; the attachment id lives in the stack's tag. Written from the mod's callers.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAttachment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item implements IAttachment {
    @Override
    public ResourceLocation getAttachmentId(ItemStack attachment) {
        return ModernKineticGunItem.id(attachment.m_41784_().m_128461_("AttachmentId"));
    }
}

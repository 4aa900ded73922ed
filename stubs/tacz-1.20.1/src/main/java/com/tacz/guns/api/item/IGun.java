// Stand-in for the gun mod's IGun (gun item API: ids and state kept in the stack's tag), written from the mod's callers.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack gun);

    ResourceLocation getGunDisplayId(ItemStack gun);

    int getCurrentAmmoCount(ItemStack gun);

    void setCurrentAmmoCount(ItemStack gun, int count);

    boolean hasBulletInBarrel(ItemStack gun);

    void setBulletInBarrel(ItemStack gun, boolean bullet);

    int getHeatAmount(ItemStack gun);

    /** The attachment item in the slot, or an empty stack. */
    ItemStack getAttachment(ItemStack gun, AttachmentType type);
}

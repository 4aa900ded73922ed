// Stand-in for the gun mod's gun item (item id tacz:modern_kinetic_gun); its state lives in the stack's tag. Written from the mod's callers.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.init.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public static final ResourceLocation EMPTY_ID = new ResourceLocation("tacz", "empty");

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        return id(gun.m_41784_().m_128461_("GunId"));
    }

    /** The display named in the tag, or EMPTY_ID so that the gun's own display is used. */
    @Override
    public ResourceLocation getGunDisplayId(ItemStack gun) {
        return id(gun.m_41784_().m_128461_("GunDisplayId"));
    }

    @Override
    public int getCurrentAmmoCount(ItemStack gun) {
        return gun.m_41784_().m_128451_("GunCurrentAmmoCount");
    }

    @Override
    public void setCurrentAmmoCount(ItemStack gun, int count) {
        gun.m_41784_().m_128405_("GunCurrentAmmoCount", Math.max(0, count));
    }

    @Override
    public boolean hasBulletInBarrel(ItemStack gun) {
        return gun.m_41784_().m_128471_("HasBulletInBarrel");
    }

    @Override
    public void setBulletInBarrel(ItemStack gun, boolean bullet) {
        gun.m_41784_().m_128379_("HasBulletInBarrel", bullet);
    }

    public void setFireMode(ItemStack gun, FireMode mode) {
        gun.m_41784_().m_128359_("GunFireMode", mode.name());
    }

    @Override
    public int getHeatAmount(ItemStack gun) {
        return gun.m_41784_().m_128451_("HeatAmount");
    }

    public ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        return id(gun.m_41784_().m_128469_("Attachment" + type.name()).m_128461_("AttachmentId"));
    }

    public void installAttachment(ItemStack gun, AttachmentType type, ResourceLocation attachmentId) {
        CompoundTag slot = new CompoundTag();
        slot.m_128359_("AttachmentId", attachmentId.toString());
        gun.m_41784_().m_128365_("Attachment" + type.name(), slot);
    }

    @Override
    public ItemStack getAttachment(ItemStack gun, AttachmentType type) {
        ResourceLocation id = getAttachmentId(gun, type);
        if (EMPTY_ID.equals(id)) {
            return ItemStack.f_41583_;
        }
        // This stub builds a new attachment stack that holds only the attachment id. The gun mod
        // instead saves the whole attachment stack into the gun's tag and rebuilds it from there.
        ItemStack attachment = new ItemStack(ModItems.ATTACHMENT);
        attachment.m_41784_().m_128359_("AttachmentId", id.toString());
        return attachment;
    }

    static ResourceLocation id(String value) {
        return value.isEmpty() ? EMPTY_ID : new ResourceLocation(value);
    }
}

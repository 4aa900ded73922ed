// Stand-in for the gun mod's GunItemBuilder (builds a gun stack with ammo, fire mode and attachments), written from the mod's callers.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.init.ModItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private final Map<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);
    private ResourceLocation gunId;
    private int ammoCount;
    private boolean ammoInBarrel;
    private FireMode fireMode = FireMode.UNKNOWN;

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.gunId = id;
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        this.ammoCount = Math.max(count, 0);
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    public GunItemBuilder setFireMode(FireMode fireMode) {
        this.fireMode = fireMode;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        attachments.put(type, attachmentId);
        return this;
    }

    public ItemStack build() {
        ItemStack gun = new ItemStack(ModItems.MODERN_KINETIC_GUN);
        gun.m_41784_().m_128359_("GunId", gunId.toString());
        ModItems.MODERN_KINETIC_GUN.setCurrentAmmoCount(gun, ammoCount);
        ModItems.MODERN_KINETIC_GUN.setBulletInBarrel(gun, ammoInBarrel);
        ModItems.MODERN_KINETIC_GUN.setFireMode(gun, fireMode);
        attachments.forEach((type, id) -> ModItems.MODERN_KINETIC_GUN.installAttachment(gun, type, id));
        return gun;
    }
}

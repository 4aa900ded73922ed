// Stand-in for the gun mod's (1.21.1 build) GunItemBuilder: builds a gun stack with its id, ammo and attachments.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.nbt.GunItemDataAccessor;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.item.GunItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation id;
    private int ammoCount;
    private final Map<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = ammoCount;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        attachments.put(type, attachmentId);
        return this;
    }

    /**
     * An empty stack when no id was set or the loaded gun packs hold no gun of that id. The registries are not needed by
     * this stand-in's data.
     */
    public ItemStack build(HolderLookup.Provider registries) {
        if (id == null || ClientIndexManager.gunDisplay(id) == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(GunItem.INSTANCE);
        stack.set(GunItemDataAccessor.GUN_ID, id);
        stack.set(GunItemDataAccessor.AMMO_COUNT, ammoCount);
        stack.set(GunItemDataAccessor.ATTACHMENTS, Map.copyOf(attachments));
        return stack;
    }
}

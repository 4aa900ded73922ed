// Stand-in for the gun mod's (1.21.1 build) GunItemDataAccessor: reads a gun stack's data (kept in the stack's data components).
package com.tacz.guns.api.item.nbt;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface GunItemDataAccessor {
    DataComponentType<ResourceLocation> GUN_ID = DataComponentType.<ResourceLocation>builder().build();
    DataComponentType<Integer> AMMO_COUNT = DataComponentType.<Integer>builder().build();
    DataComponentType<Map<AttachmentType, ResourceLocation>> ATTACHMENTS =
            DataComponentType.<Map<AttachmentType, ResourceLocation>>builder().build();
    DataComponentType<Float> HEAT = DataComponentType.<Float>builder().build();

    default ResourceLocation getGunId(ItemStack gun) {
        return gun.get(GUN_ID);
    }

    default int getCurrentAmmoCount(ItemStack gun) {
        Integer count = gun.get(AMMO_COUNT);
        return count == null ? 0 : count;
    }

    default float getHeatAmount(ItemStack gun) {
        Float heat = gun.get(HEAT);
        return heat == null ? 0.0F : heat;
    }

    /** A stack of the attachment installed in the slot, or an empty stack. */
    default ItemStack getAttachment(ItemStack gun, AttachmentType type) {
        Map<AttachmentType, ResourceLocation> attachments = gun.get(ATTACHMENTS);
        ResourceLocation id = attachments == null ? null : attachments.get(type);
        return id == null ? ItemStack.EMPTY : AttachmentItemBuilder.create().setId(id).build();
    }
}

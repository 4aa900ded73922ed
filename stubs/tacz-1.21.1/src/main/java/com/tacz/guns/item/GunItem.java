// Stand-in for the gun mod's (1.21.1 build) gun item: every gun is this item, told apart by the gun id on the stack.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;

import net.minecraft.world.item.Item;

public class GunItem extends Item implements IGun {
    public static final GunItem INSTANCE = new GunItem();

    private GunItem() {
        super(new Item.Properties());
    }
}

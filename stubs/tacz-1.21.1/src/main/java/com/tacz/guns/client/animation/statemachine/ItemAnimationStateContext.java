// Stand-in for the gun mod's (1.21.1 build) ItemAnimationStateContext: what an item's animation scripts see (the item drawn).
package com.tacz.guns.client.animation.statemachine;

import net.minecraft.world.item.ItemStack;

public class ItemAnimationStateContext {
    protected ItemStack currentItem = ItemStack.EMPTY;

    public ItemAnimationStateContext() {
    }

    public void setCurrentItem(ItemStack currentItem) {
        this.currentItem = currentItem;
    }
}

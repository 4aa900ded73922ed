// Stand-in for the gun mod's ItemAnimationStateContext (what an item's animation state machine can read), written from the mod's callers.
package com.tacz.guns.client.animation.statemachine;

import net.minecraft.world.item.ItemStack;

public class ItemAnimationStateContext {
    protected ItemStack currentItem;

    public ItemAnimationStateContext() {
    }

    public void setCurrentItem(ItemStack currentItem) {
        this.currentItem = currentItem;
    }
}

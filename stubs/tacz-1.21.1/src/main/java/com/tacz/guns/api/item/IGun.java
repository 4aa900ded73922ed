// Stand-in for the gun mod's (1.21.1 build) IGun: implemented by gun items.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.nbt.GunItemDataAccessor;

public interface IGun extends GunItemDataAccessor {
}

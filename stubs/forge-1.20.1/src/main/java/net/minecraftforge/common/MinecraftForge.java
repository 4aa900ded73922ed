// Stand-in for Forge 47's MinecraftForge, written from the mod's callers.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    private MinecraftForge() {}

    /** The game event bus. */
    public static final IEventBus EVENT_BUS = new EventBus();
}

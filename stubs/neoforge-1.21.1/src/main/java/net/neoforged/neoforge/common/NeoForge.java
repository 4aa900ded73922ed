// Stand-in for NeoForge 21.1's NeoForge holder of the game event bus, on the served net.neoforged:bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus: @EventBusSubscriber classes and game events such as RenderLevelStageEvent. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}

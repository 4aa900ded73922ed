// Stand-in for Forge 47's eventbus IEventBus, written from the mod's callers.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers the @SubscribeEvent methods of an object (instance methods) or of a Class (static methods). */
    void register(Object target);

    /** Calls every listener whose parameter type accepts the event; returns whether it was cancelled. */
    boolean post(Event event);
}

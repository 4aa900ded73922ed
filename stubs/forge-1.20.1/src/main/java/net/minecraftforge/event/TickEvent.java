// Stand-in for Forge 47's TickEvent, written from the mod's callers.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Lacks the type, side and renderTickTime fields of Forge's TickEvent.
 */
public class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;

    protected TickEvent(Phase phase) { this.phase = phase; }

    public static class RenderTickEvent extends TickEvent {
        public RenderTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(phase); }
    }
}

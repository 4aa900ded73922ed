// Stand-in for Forge 47's eventbus Event, written from the mod's callers.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }
}

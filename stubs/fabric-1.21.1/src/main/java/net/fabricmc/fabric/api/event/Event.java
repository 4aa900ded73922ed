// Stand-in for Fabric API's Event: an array-backed callback list with a combined invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** combiner builds one callback that calls every listener registered so far, in order. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calling the invoker calls every registered listener. */
    public T invoker() {
        return invoker;
    }
}

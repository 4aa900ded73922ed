// Stand-in for Forge 47's event bus implementation, written from the mod's callers: @SubscribeEvent
// methods found by reflection, dispatched by parameter type (subclasses included) in registration order.
package net.minecraftforge.eventbus.api;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, boolean receiveCanceled, MethodHandle handle, String name) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
                try {
                    method.setAccessible(true);
                    MethodHandle handle = MethodHandles.lookup().unreflect(method);
                    if (!statics) handle = handle.bindTo(target);
                    listeners.add(new Listener(params[0], subscribe.receiveCanceled(), handle, method.toString()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot access " + method, e);
                }
            }
        }
    }

    @Override public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.eventType.isInstance(event) || event.isCanceled() && !listener.receiveCanceled) continue;
            try {
                listener.handle.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException("Listener " + listener.name + " failed", t);
            }
        }
        return event.isCanceled();
    }
}

// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<Class<?>, Consumer<?>>> handlers = new CopyOnWriteArrayList<>();

    // Registers every @Subscribe method of the listener.
    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    public <E> void register(Object plugin, Class<E> eventClass, Consumer<E> handler) {
        handlers.add(Map.entry(eventClass, handler));
    }

    // Calls every handler whose class the event is an instance of, then every @Subscribe method that takes it.
    @SuppressWarnings("unchecked")
    public void fire(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Class<?>, Consumer<?>> handler : handlers) {
            if (handler.getKey().isInstance(event)) ((Consumer<Object>) handler.getValue()).accept(event);
        }
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}

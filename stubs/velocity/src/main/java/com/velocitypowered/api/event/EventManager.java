// Stand-in for Velocity's com.velocitypowered.api.event.EventManager.
package com.velocitypowered.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventManager {

    private record Handler(Object listener, Method method, PostOrder order) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers each public {@code @Subscribe} method of the listener for its parameter's type. */
    public synchronized void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, subscribe.order()));
            }
        }
    }

    /** Calls every handler whose parameter type accepts the event, in post order, and returns it. */
    public <E> E fire(E event) {
        // Handlers run synchronously on the caller's thread and the event itself is returned,
        // where Velocity's fire returns a CompletableFuture that completes after asynchronous
        // dispatch.
        List<Handler> matching = new ArrayList<>();
        synchronized (this) {
            for (Handler handler : handlers) {
                if (handler.method().getParameterTypes()[0].isInstance(event)) {
                    matching.add(handler);
                }
            }
        }
        matching.sort(Comparator.comparing(Handler::order));
        for (Handler handler : matching) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("Couldn't pass " + event.getClass().getSimpleName() + " to "
                    + handler.listener().getClass().getName() + ": " + cause);
            }
        }
        return event;
    }
}

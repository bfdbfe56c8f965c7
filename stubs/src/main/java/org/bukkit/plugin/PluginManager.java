// Stand-in of the Paper API, not Paper: registers @EventHandler methods and calls them in priority
// order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Listener listener, Method method, int order) {}

    private final List<Handler> handlers = new ArrayList<>();

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Public methods only; Bukkit also registers non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation.priority().ordinal()));
            }
        }
        // A stable sort keeps the registration order within one priority.
        handlers.sort(Comparator.comparingInt(Handler::order));
    }

    /** Hands the event to every handler that takes its type, LOWEST first and MONITOR last. */
    public void callEvent(Object event) {
        List<Handler> copy;
        synchronized (this) { copy = new ArrayList<>(handlers); }
        // No sync/async thread check, unlike Bukkit.
        for (Handler handler : copy) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                new IllegalStateException("Could not pass event to " + handler.method(), e).printStackTrace();
            }
        }
    }
}

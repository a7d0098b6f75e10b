// Host stand-in for the Bukkit API: registers listeners and hands events to their handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    /** Registers every @EventHandler method that the listener's class declares. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Inherited public handlers are missed here; Bukkit also scans getMethods.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
    }

    /** Removes the handlers of a listener, or of every listener of a plug-in. */
    public void unregister(Object listenerOrPlugin) {
        handlers.removeIf(handler -> handler.listener == listenerOrPlugin || handler.plugin == listenerOrPlugin);
    }

    /**
     * Runs the handlers that take exactly this event's class, from LOWEST to MONITOR; handlers that
     * ignore cancelled events are skipped once the event is cancelled.
     */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.settings.priority() != priority
                        || handler.method.getParameterTypes()[0] != event.getClass()
                        || (handler.settings.ignoreCancelled() && event.isCancelled())) {
                    continue;
                }
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex.getCause());
                }
            }
        }
    }
}

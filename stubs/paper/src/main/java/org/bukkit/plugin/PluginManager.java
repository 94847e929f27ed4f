// Stand-in for the Paper API: enables and disables plug-ins and runs their event handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper's plug-in manager is an interface whose getPlugins returns an array; here it is a class
 * that returns a copied list.
 */
public class PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler settings) {
    }

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private volatile List<Handler> handlers = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /** Adds the plug-in and enables it; an exception from onEnable disables it again. */
    public void enablePlugin(JavaPlugin plugin) {
        // An already enabled plug-in still has onEnable run again below; Paper skips enabling a
        // plug-in that is already enabled.
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        Bukkit.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getLogger().info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        synchronized (this) {
            List<Handler> kept = new ArrayList<>(handlers);
            kept.removeIf(handler -> handler.plugin == plugin);
            handlers = kept;
        }
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    /** Registers every method of the listener marked @EventHandler that takes one event. */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> all = new ArrayList<>(handlers);
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            // Methods with another signature are skipped silently; Bukkit logs an invalid
            // EventHandler signature for them instead.
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                all.add(new Handler(plugin, listener, method, settings));
            }
        }
        all.sort(Comparator.comparing(handler -> handler.settings.priority()));
        handlers = all;
    }

    /** Runs each handler whose parameter accepts the event, by priority; errors are logged. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

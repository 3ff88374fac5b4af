// Stand-in for the Paper API, written for this project: known plugins, their enabled state, and
// events dispatched to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitScheduler;

public final class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new LinkedHashSet<>();
    private final ServicesManager services;
    private final BukkitScheduler scheduler;
    private final Logger log;

    public PluginManager(ServicesManager services, BukkitScheduler scheduler, Logger log) {
        this.services = services;
        this.scheduler = scheduler;
        this.log = log;
    }

    public Plugin[] getPlugins() { return plugins.values().toArray(Plugin[]::new); }
    public boolean isPluginEnabled(String name) { return enabled.contains(plugins.get(name)); }
    public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }

    /** Adds the plugin, marks it enabled and runs onEnable; a throwing onEnable disables it again. */
    public void enablePlugin(Plugin plugin) {
        plugins.putIfAbsent(plugin.getName(), plugin);
        if (!enabled.add(plugin)) return;
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable once, then drops the plugin's tasks, services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException for a disabled plugin, not
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            // An invalid handler throws here; Bukkit logs it as severe and skips that method.
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException(plugin.getName() + " has an invalid @EventHandler: " + method);
            }
            method.setAccessible(true);
            handlerList(method.getParameterTypes()[0]).register(new RegisteredListener(listener, method, plugin, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** Runs the event's handlers from LOWEST to MONITOR; an exception in one is logged and the rest still run. */
    public void callEvent(Event event) {
        // No thread check; Bukkit's callEvent throws IllegalStateException when an asynchronous
        // event is fired on the main thread, or a synchronous one off it.
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            if (registered.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            if (!registered.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (InvocationTargetException exception) {
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registered.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** The HandlerList from the static getHandlerList() of the event class or its nearest superclass. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> current = type; current != null && current != Event.class; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        // Bukkit throws IllegalPluginAccessException here instead.
        throw new IllegalArgumentException("No static getHandlerList in " + type.getName());
    }
}

// Stand-in for the Paper API, written for this project.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class. */
public final class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() { ALL.add(this); }

    /**
     * This accepts a listener that is already registered, unlike Bukkit, which throws
     * IllegalStateException for a duplicate.
     */
    public synchronized void register(RegisteredListener listener) { listeners.add(listener); }

    /** Ordered by priority, then by registration. */
    public synchronized List<RegisteredListener> getRegisteredListeners() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::priority));
        return sorted;
    }

    public synchronized void unregister(Plugin plugin) { listeners.removeIf(listener -> listener.plugin() == plugin); }

    public static void unregisterAll(Plugin plugin) { ALL.forEach(list -> list.unregister(plugin)); }
}

// Stand-in for the Paper API, written for this project.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One @EventHandler method of a registered listener. */
public record RegisteredListener(Listener listener, Method method, Plugin plugin, EventPriority priority, boolean ignoreCancelled) {
}

// Stand-in for the Paper API, written for this project.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Bukkit;

public interface Plugin {
    String getName();

    default Logger getLogger() { return Logger.getLogger(getName()); }

    default boolean isEnabled() { return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled(this); }

    default void onEnable() { }

    default void onDisable() { }
}

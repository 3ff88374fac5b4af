// Stand-in for the Paper API, written for this project: the base of a plugin's main class. The
// stand-in server builds the subclass and hands it its server, metadata, folder and commands.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called once by the stand-in server right after construction. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger, List<String> commandNames) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialised");
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
        commandNames.forEach(name -> commands.put(name, new PluginCommand(name, this)));
    }

    @Override public String getName() { return meta.getName(); }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }
    public Server getServer() { return server; }
    public PluginMeta getPluginMeta() { return meta; }
    public File getDataFolder() { return dataFolder; }

    /** A command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** A resource of the plugin's own class loader, or null when there is none. */
    public InputStream getResource(String name) {
        URL url = getClass().getClassLoader().getResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    public String toString() { return meta == null ? getClass().getName() : meta.getName() + " v" + meta.getVersion(); }
}

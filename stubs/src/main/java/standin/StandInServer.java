// Stand-in for the Paper server, written for this project: one plugin loaded from its plugin.yml,
// worlds, online players, commands, events, services and a scheduler advanced tick by tick. It
// also registers stand-ins for PlaceholderAPI, MiniPlaceholders, Vault and LuckPerms on request.
package standin;

import io.github.miniplaceholders.api.Expansion;
import io.github.miniplaceholders.api.MiniPlaceholders;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private long tickMillis;
    private boolean colour;
    private final Path directory;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger;
    private final ServicesManager services = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final PluginManager plugins;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Boolean> defaultPermissions = new LinkedHashMap<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private Consumer<String> output;
    private JavaPlugin plugin;
    private Economy economy;

    private StandInServer(Path directory, Consumer<String> output) {
        this.directory = directory;
        this.output = output;
        this.logger = newLogger();
        this.scheduler = new BukkitScheduler(logger);
        this.plugins = new PluginManager(services, scheduler, logger);
    }

    public static StandInServer boot(Path serverDir, ClassLoader pluginLoader, Collection<String> presentPlugins) throws Exception {
        return boot(serverDir, pluginLoader, presentPlugins, line -> { });
    }

    /**
     * Installs the server as Bukkit's (stopping one still installed), makes world "world", enables
     * the named stand-in plugins, then builds the plugin's main class and enables it. The output
     * printer already sees the enable.
     */
    public static StandInServer boot(Path serverDir, ClassLoader pluginLoader, Collection<String> presentPlugins, Consumer<String> output) throws Exception {
        if (Bukkit.getServer() instanceof StandInServer previous) previous.stop();
        StandInServer server = new StandInServer(serverDir, output);
        Bukkit.setServer(server);
        server.world("world");
        for (String name : presentPlugins) server.enableStandIn(name);
        server.load(pluginLoader);
        return server;
    }

    private void enableStandIn(String name) {
        Plugin standIn = () -> name;
        switch (name) {
            case "PlaceholderAPI", "MiniPlaceholders" -> { }
            case "Vault" -> {
                economy = new StandInProviders.Bank();
                services.register(Economy.class, economy, standIn, ServicePriority.Normal);
                services.register(Chat.class, new StandInProviders.PlayerChat(), standIn, ServicePriority.Normal);
            }
            case "LuckPerms" -> services.register(LuckPerms.class, StandInProviders.luckPerms(), standIn, ServicePriority.Normal);
            default -> throw new IllegalArgumentException("No stand-in for plugin " + name);
        }
        plugins.enablePlugin(standIn);
    }

    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader) throws Exception {
        URL url = loader.getResource("plugin.yml");
        if (url == null) throw new IOException("plugin.yml not found");
        Map<String, Object> description;
        try (InputStream stream = url.openStream()) {
            description = new Yaml().load(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        Map<String, Object> permissions = (Map<String, Object>) description.getOrDefault("permissions", Map.of());
        // Each node's default collapses to one flag that does not depend on op status: true, not
        // op and !op give true, and every other value, a missing default included, gives false.
        // Bukkit instead grants op defaults to operators, grants not op defaults only to
        // non-operators, and treats a missing default as op.
        permissions.forEach((node, value) -> {
            String given = value instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op";
            defaultPermissions.put(node, given.equalsIgnoreCase("true") || given.equalsIgnoreCase("not op") || given.equalsIgnoreCase("!op"));
        });
        JavaPlugin created = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        created.init(this, new PluginMeta(name, String.valueOf(description.get("version")), main),
                directory.resolve("plugins").resolve(name).toFile(), newLogger(), List.copyOf(declared.keySet()));
        // Only the labels declared in plugin.yml are registered for dispatch; unlike Bukkit, no
        // aliases and no plugin-name:label fallback labels are added.
        declared.keySet().forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), created.getCommand(command)));
        plugin = created;
        plugins.enablePlugin(created);
    }

    /** Records each log line as "LEVEL message" and prints it as "[LEVEL] message". */
    private Logger newLogger() {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String text = formatter.formatMessage(record) + (record.getThrown() == null ? "" : " " + record.getThrown());
                log.add(record.getLevel().getName() + " " + text);
                print("[" + record.getLevel().getName() + "] " + text);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return created;
    }

    boolean grantedByDefault(String node) { return defaultPermissions.getOrDefault(node, false); }

    void print(String line) { output.accept(line); }

    /** Prints a shown text as plain text, or with terminal colours when the host asks for them. */
    void print(String label, Component text) { print(label + (colour ? ansi(text, null) + "\u001b[0m" : StandInPlayer.plain(text))); }

    public void setColour(boolean on) { colour = on; }

    private static String ansi(Component component, TextColor inherited) {
        TextColor colour = component.color() == null ? inherited : component.color();
        StringBuilder out = new StringBuilder();
        if (component instanceof TextComponent text && !text.content().isEmpty()) {
            out.append(colour == null ? "\u001b[0m" : "\u001b[38;2;" + colour.red() + ";" + colour.green() + ";" + colour.blue() + "m").append(text.content());
        }
        for (Component child : component.children()) out.append(ansi(child, colour));
        return out.toString();
    }

    public JavaPlugin plugin() { return plugin; }
    public boolean enabled() { return plugin != null && plugins.isPluginEnabled(plugin); }
    public List<String> log() { return log; }
    public ConsoleSender console() { return console; }
    public Economy economy() { return economy; }
    public void setOutput(Consumer<String> printer) { output = printer; }

    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** Joins at 0.5 100 0.5 in "world" with the offline-mode UUID of the name. */
    public StandInPlayer join(String name, boolean op) {
        if (online.containsKey(name)) return online.get(name);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id, op, new Location(world("world"), 0.5, 100.0, 0.5));
        online.put(name, player);
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) return;
        plugins.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(name);
    }

    public StandInPlayer player(String name) { return online.get(name); }

    /** Runs "/label args" or "label args"; an unknown command is answered and gives false. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: /" + String.join(" ", words));
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completes the last word; it is "" when the line ends with a space. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        if (words.length == 1) {
            // First-word completion lists every matching declared label with no permission check,
            // whereas Bukkit leaves out commands the sender may not use.
            return commands.keySet().stream().filter(label -> label.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Real time per tick, as a server keeps 20 ticks a second (50); 0 runs ticks back to back. */
    public void setTickMillis(long millis) { tickMillis = millis; }

    /**
     * Scheduled tasks run only when this is called; unlike a running server, nothing advances
     * between calls, whatever tickMillis is set to.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long due = System.nanoTime() + tickMillis * 1_000_000L;
            scheduler.tick();
            long wait = due - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
        }
    }

    /** Disables the plugin if still enabled, then the stand-in plugins, and uninstalls the server. */
    public void stop() {
        if (plugin != null) plugins.disablePlugin(plugin);
        for (Plugin other : plugins.getPlugins()) plugins.disablePlugin(other);
        PlaceholderAPI.unregisterAll();
        new ArrayList<>(MiniPlaceholders.expansionsAvailable()).forEach(Expansion::unregister);
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    @Override public String getName() { return "Paper stand-in"; }
    @Override public String getVersion() { return "1.21.10-standin (MC: 1.21.10)"; }
    @Override public String getBukkitVersion() { return "1.21.10-R0.1-SNAPSHOT"; }
    /**
     * This is a snapshot copy, so later joins and quits do not show in it, whereas Bukkit returns
     * a view of the online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return dispatch(sender, commandLine); }
}

package com.quanetra.elysky.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends the texts of messages.yml. Texts use legacy '&' codes and &#RRGGBB colours, and {name}
 * placeholders. One instance is shared by every service, so a reload swaps its texts in place.
 */
public final class MessageService {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('&').hexColors().build();

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration bundled;
    // Resolved per key once per committed candidate; the HUD asks for the same keys every tick.
    private final Map<String, Template> templates = new ConcurrentHashMap<>();
    private YamlConfiguration messages;

    public MessageService(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        this.bundled = readBundled();
        this.messages = loadCandidate().messages();
    }

    /**
     * Reads messages.yml from the data folder without touching the active texts.
     */
    public Candidate loadCandidate() throws IOException {
        YamlConfiguration candidate = new YamlConfiguration();
        try {
            candidate.load(file);
        } catch (InvalidConfigurationException exception) {
            throw new IOException("messages.yml is not valid YAML: " + exception.getMessage(), exception);
        }
        return new Candidate(candidate);
    }

    public void commit(Candidate candidate) {
        messages = candidate.messages();
        templates.clear();
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /**
     * Prefixed with the top-level prefix text, which is its own component so its colours do not
     * carry over. An empty text sends nothing.
     */
    public void send(CommandSender sender, String key, Map<String, ?> placeholders) {
        if (template(key).text().isEmpty()) return;
        sender.sendMessage(Component.text().append(template("prefix").parsed()).append(component(key, placeholders)).build());
    }

    public void sendUnprefixed(CommandSender sender, String key, Map<String, ?> placeholders) {
        if (template(key).text().isEmpty()) return;
        sender.sendMessage(component(key, placeholders));
    }

    /**
     * String and number values are put into the text before it is parsed; a Component value is
     * inserted as it is, keeping its own colours.
     */
    public Component component(String key, Map<String, ?> placeholders) {
        Template template = template(key);
        String text = template.text();
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            if (!(entry.getValue() instanceof Component)) {
                text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        Component result = text.equals(template.text()) ? template.parsed() : parse(text);
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            if (entry.getValue() instanceof Component value) {
                result = result.replaceText(TextReplacementConfig.builder().matchLiteral("{" + entry.getKey() + "}").replacement(value).build());
            }
        }
        return result;
    }

    public Component parse(String legacyText) {
        return legacyText.isEmpty() ? Component.empty() : LEGACY.deserialize(legacyText);
    }

    private Template template(String key) {
        return templates.computeIfAbsent(key, this::resolve);
    }

    /**
     * The data-folder text, else the bundled text, else the key itself. Lists are joined into lines.
     */
    private Template resolve(String key) {
        String text = text(messages, key);
        if (text == null) {
            text = text(bundled, key);
            if (text == null) {
                plugin.getLogger().warning("messages.yml has no text for '" + key + "'; showing the key.");
                text = key;
            } else {
                plugin.getLogger().warning("messages.yml has no text for '" + key + "'; using the bundled default.");
            }
        }
        return new Template(text, parse(text));
    }

    private static String text(YamlConfiguration yaml, String key) {
        Object value = yaml.get(key);
        if (value instanceof List<?> lines) {
            return lines.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        }
        return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
    }

    private YamlConfiguration readBundled() throws IOException {
        try (InputStream stream = plugin.getResource("messages.yml")) {
            if (stream == null) {
                plugin.getLogger().warning("Bundled messages.yml is missing; missing texts show their keys.");
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }

    public record Candidate(YamlConfiguration messages) {
    }

    private record Template(String text, Component parsed) {
    }
}

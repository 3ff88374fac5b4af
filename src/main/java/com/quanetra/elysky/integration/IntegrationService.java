/*
 * Holds the Vault economy, Vault chat and LuckPerms handles. refresh() fetches them from Bukkit's
 * ServicesManager, according to the current integration config. The handles are cached, so
 * refresh() must run again after a new config is committed or those plugins change. PlaceholderAPI
 * and MiniPlaceholders availability is not cached: it reads config and plugin state on every call.
 * On top of these handles the class offers deposits, PlaceholderAPI parsing, prefixed display
 * names and a status map.
 */
package com.quanetra.elysky.integration;

import com.quanetra.elysky.config.IntegrationConfigService;

import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class IntegrationService {
    private final IntegrationConfigService config;
    private Economy economy;
    private Chat vaultChat;
    private LuckPerms luckPerms;

    public IntegrationService(IntegrationConfigService config) {
        this.config = config;
        refresh();
    }

    public void refresh() {
        // Clears all handles first, so an integration that is now disabled or missing ends up null
        // rather than keeping an old provider.
        economy = null;
        vaultChat = null;
        luckPerms = null;
        // Vault services are looked up only when Vault is enabled in config and on the server.
        // Each service also has its own toggle.
        if (config.current().vaultEnabled() && pluginEnabled("Vault")) {
            if (config.current().vaultEconomy()) economy = provider(Economy.class);
            if (config.current().vaultChat()) vaultChat = provider(Chat.class);
        }
        if (config.current().luckPermsEnabled() && pluginEnabled("LuckPerms")) luckPerms = provider(LuckPerms.class);
    }

    public boolean papiPresent() { return pluginEnabled("PlaceholderAPI"); }
    public boolean papiAvailable() { return config.current().papiEnabled() && papiPresent(); }
    public boolean miniPlaceholdersPresent() { return pluginEnabled("MiniPlaceholders"); }
    public boolean miniPlaceholdersAvailable() { return config.current().miniEnabled() && miniPlaceholdersPresent(); }
    public boolean economyAvailable() { return economy != null; }
    public boolean vaultChatAvailable() { return vaultChat != null; }
    public boolean luckPermsAvailable() { return luckPerms != null; }

    /**
     * Non-positive amounts succeed without touching the economy. For example, deposit(p, 0) is
     * true, while deposit(p, 5) with no economy is false.
     */
    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0.0D) return true;
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    public String parsePapi(Player player, String input) {
        if (input == null) return "";
        // Null input becomes "". Empty input, a null player, PlaceholderAPI unavailable or
        // external parsing off all return the input unchanged.
        if (input.isEmpty() || player == null || !papiAvailable() || !config.current().papiParseExternal()) return input;
        return PlaceholderAPI.setPlaceholders(player, input);
    }

    /**
     * With format "{prefix}{player}{suffix}", prefix on, a LuckPerms prefix of "[VIP] " and suffix
     * off, player Steve gets "[VIP] Steve". The tokens are replaced in order: prefix, then player,
     * then suffix.
     */
    public String displayName(Player player) {
        if (player == null) return "";
        IntegrationConfigService.DisplayProvider provider = resolvedDisplayProvider();
        String prefix = config.current().displayPrefix() ? prefix(player, provider) : "";
        String suffix = config.current().displaySuffix() ? suffix(player, provider) : "";
        return config.current().displayFormat()
                .replace("{prefix}", prefix)
                .replace("{player}", player.getName())
                .replace("{suffix}", suffix);
    }

    /**
     * Insertion order is kept, so entries list in a fixed order.
     */
    public Map<String, String> status() {
        Map<String, String> status = new LinkedHashMap<>();
        status.put("PlaceholderAPI", integrationStatus(papiPresent(), config.current().papiEnabled()));
        status.put("MiniPlaceholders", integrationStatus(miniPlaceholdersPresent(), config.current().miniEnabled()));
        status.put("Vault Economy", economy == null ? "Unavailable/disabled" : economy.getName());
        status.put("Vault Chat", vaultChat == null ? "Unavailable/disabled" : vaultChat.getName());
        status.put("LuckPerms", luckPerms == null ? "Unavailable/disabled" : "Connected");
        return status;
    }

    /**
     * An explicit provider is used only if its handle is present, otherwise NONE. AUTO prefers
     * LuckPerms, then Vault chat, then NONE. This method therefore never returns AUTO.
     */
    private IntegrationConfigService.DisplayProvider resolvedDisplayProvider() {
        IntegrationConfigService.DisplayProvider configured = config.current().displayProvider();
        if (configured != IntegrationConfigService.DisplayProvider.AUTO) return available(configured) ? configured : IntegrationConfigService.DisplayProvider.NONE;
        if (luckPerms != null) return IntegrationConfigService.DisplayProvider.LUCKPERMS;
        if (vaultChat != null) return IntegrationConfigService.DisplayProvider.VAULT;
        return IntegrationConfigService.DisplayProvider.NONE;
    }

    private String prefix(Player player, IntegrationConfigService.DisplayProvider provider) {
        return switch (provider) {
            case LUCKPERMS -> luckPermsMeta(player, true);
            case VAULT -> vaultChat == null ? "" : nullToEmpty(vaultChat.getPlayerPrefix(player));
            // AUTO never arrives from resolvedDisplayProvider; listing it keeps the switch
            // exhaustive.
            case AUTO, NONE -> "";
        };
    }

    private String suffix(Player player, IntegrationConfigService.DisplayProvider provider) {
        return switch (provider) {
            case LUCKPERMS -> luckPermsMeta(player, false);
            case VAULT -> vaultChat == null ? "" : nullToEmpty(vaultChat.getPlayerSuffix(player));
            case AUTO, NONE -> "";
        };
    }

    private boolean available(IntegrationConfigService.DisplayProvider provider) {
        return switch (provider) {
            case LUCKPERMS -> luckPerms != null;
            case VAULT -> vaultChat != null;
            // NONE needs no handle, and AUTO never reaches this method because the AUTO path
            // returns earlier.
            case AUTO, NONE -> true;
        };
    }

    private String luckPermsMeta(Player player, boolean prefix) {
        if (luckPerms == null) return "";
        // LuckPerms may have no prefix or suffix for the player, so null is mapped to "".
        CachedMetaData meta = luckPerms.getPlayerAdapter(Player.class).getMetaData(player);
        return nullToEmpty(prefix ? meta.getPrefix() : meta.getSuffix());
    }

    private static boolean pluginEnabled(String name) {
        return Bukkit.getPluginManager().isPluginEnabled(name);
    }

    /**
     * Returns null when no plugin has registered a provider for the type, leaving the matching
     * handle unset.
     */
    private static <T> T provider(Class<T> type) {
        RegisteredServiceProvider<T> registration = Bukkit.getServicesManager().getRegistration(type);
        return registration == null ? null : registration.getProvider();
    }

    /**
     * "Disabled" means installed but switched off in config.
     */
    private static String integrationStatus(boolean present, boolean enabled) {
        if (!present) return "Not installed";
        return enabled ? "Connected" : "Disabled";
    }

    private static String nullToEmpty(String value) { return value == null ? "" : value; }
}

/*
 * Bootstraps the plugin in a fixed order. On enable it migrates legacy data, writes any missing
 * default resource files and brings them to their expected versions, then builds config services,
 * storages and services in dependency order. It then registers the public API, optional
 * placeholder integrations, commands and listeners, and starts a per-tick loop that drives the
 * editor and race services. A checked IOException or RuntimeException during startup is logged and
 * the plugin disables itself, which is why onDisable null-checks each field. reloadRuntime loads
 * every config candidate before touching live state, and onDisable sets a flag that makes later
 * reloads fail.
 */
package com.quanetra.elysky;

import com.quanetra.elysky.api.ElySkyApi;
import com.quanetra.elysky.commands.ElySkyAdminCommand;
import com.quanetra.elysky.commands.ElySkyCommand;
import com.quanetra.elysky.config.CompetitionConfigService;
import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.config.EquipmentConfigService;
import com.quanetra.elysky.config.IntegrationConfigService;
import com.quanetra.elysky.config.RewardConfigService;
import com.quanetra.elysky.integration.ElySkyMiniPlaceholdersExpansion;
import com.quanetra.elysky.integration.ElySkyPlaceholderExpansion;
import com.quanetra.elysky.integration.IntegrationService;
import com.quanetra.elysky.listeners.EditorInteractionListener;
import com.quanetra.elysky.listeners.EquipmentProtectionListener;
import com.quanetra.elysky.listeners.MenuListener;
import com.quanetra.elysky.listeners.MovementFreezeListener;
import com.quanetra.elysky.listeners.PlayerConnectionListener;
import com.quanetra.elysky.listeners.RaceDamageListener;
import com.quanetra.elysky.listeners.RaceInteractionListener;
import com.quanetra.elysky.service.CompetitionService;
import com.quanetra.elysky.service.CourseEditorService;
import com.quanetra.elysky.service.CourseService;
import com.quanetra.elysky.service.DiagnosticsService;
import com.quanetra.elysky.service.ElySkyApiService;
import com.quanetra.elysky.service.ElytraMenuService;
import com.quanetra.elysky.service.EquipmentService;
import com.quanetra.elysky.service.GhostService;
import com.quanetra.elysky.service.GuidancePlanner;
import com.quanetra.elysky.service.RaceService;
import com.quanetra.elysky.service.RecordService;
import com.quanetra.elysky.service.RewardService;
import com.quanetra.elysky.service.RingRenderService;
import com.quanetra.elysky.service.RingStyleService;
import com.quanetra.elysky.storage.ConfigMigrationService;
import com.quanetra.elysky.storage.CourseStorage;
import com.quanetra.elysky.storage.FlightRecordStorage;
import com.quanetra.elysky.storage.LeaderboardStorage;
import com.quanetra.elysky.storage.LegacyMigrationService;
import com.quanetra.elysky.storage.PlayerStorage;
import com.quanetra.elysky.storage.ResourceBootstrap;
import com.quanetra.elysky.storage.RewardLedgerStorage;
import com.quanetra.elysky.util.MessageService;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ElySkyPlugin extends JavaPlugin {
    private ElytraConfigService configService;
    private CompetitionConfigService competitionConfig;
    private IntegrationConfigService integrationConfig;
    private RewardConfigService rewardConfig;
    private EquipmentConfigService equipmentConfig;
    private MessageService messages;
    private PlayerStorage playerStorage;
    private CourseService courseService;
    private RingStyleService ringStyles;
    private RingRenderService ringRender;
    private CourseEditorService editorService;
    private CompetitionService competitionService;
    private IntegrationService integrationService;
    private EquipmentService equipmentService;
    private RecordService recordService;
    private RewardService rewardService;
    private RaceService raceService;
    private ElytraMenuService menuService;
    private DiagnosticsService diagnosticsService;
    /**
     * Published through the server services manager under ElySkyApi.class so other plugins can
     * look it up; unregisterAll in onDisable removes it.
     */
    private ElySkyApi api;
    /**
     * Stays null if startup fails before scheduling, so onDisable only cancels it when it exists.
     */
    private BukkitTask tickTask;
    /**
     * Set at the start of onDisable and never cleared; reloadRuntime refuses to run once it is
     * true.
     */
    private boolean shuttingDown;

    @Override
    public void onEnable() {
        try {
            // Runs before the default resources are written; its detail is logged only when
            // something was actually migrated.
            LegacyMigrationService.MigrationResult migration = LegacyMigrationService.migrateIfNeeded(this);
            if (migration.migrated()) {
                getLogger().info(migration.detail());
            }
            // Makes sure each listed resource exists in the data folder; the same seven names are
            // version-checked in the next step.
            ResourceBootstrap.ensure(
                    this,
                    "config.yml",
                    "messages.yml",
                    "gui.yml",
                    "competition.yml",
                    "integrations.yml",
                    "rewards.yml",
                    "equipment.yml"
            );
            // Target schema version per file, for example config.yml must end at version 3. Map.of
            // throws IllegalArgumentException on a duplicate key, which the catch below would turn
            // into a disabled plugin.
            ConfigMigrationService.ensureCurrent(this, Map.of(
                    "config.yml", 3,
                    "messages.yml", 2,
                    "gui.yml", 2,
                    "competition.yml", 1,
                    "integrations.yml", 2,
                    "rewards.yml", 1,
                    "equipment.yml", 1
            ));
            // Config services and the message service are built first because every later service
            // receives one or more of them in its constructor.
            configService = new ElytraConfigService(this);
            competitionConfig = new CompetitionConfigService(this);
            integrationConfig = new IntegrationConfigService(this);
            rewardConfig = new RewardConfigService(this);
            equipmentConfig = new EquipmentConfigService(this);
            messages = new MessageService(this);
            playerStorage = new PlayerStorage(this);
            // These storages are locals: they are only handed to the services that use them and
            // are not kept as fields.
            FlightRecordStorage flightStorage = new FlightRecordStorage(this);
            LeaderboardStorage leaderboardStorage = new LeaderboardStorage(this);
            CourseStorage courseStorage = new CourseStorage(this);
            RewardLedgerStorage rewardLedger = new RewardLedgerStorage(this);
            GuidancePlanner guidancePlanner = new GuidancePlanner(configService);
            courseService = new CourseService(this, courseStorage, flightStorage, leaderboardStorage, guidancePlanner);
            competitionService = new CompetitionService(competitionConfig);
            integrationService = new IntegrationService(integrationConfig);
            equipmentService = new EquipmentService(this, equipmentConfig);
            ringStyles = new RingStyleService(configService);
            ringRender = new RingRenderService(this, configService, ringStyles, messages);
            recordService = new RecordService(this, playerStorage, flightStorage, leaderboardStorage, configService, competitionService);
            rewardService = new RewardService(this, rewardConfig, integrationService, rewardLedger);
            GhostService ghostService = new GhostService(this, configService, playerStorage);
            editorService = new CourseEditorService(this, configService, courseService, ringRender, ringStyles, messages);
            raceService = new RaceService(
                    this,
                    configService,
                    courseService,
                    ringStyles,
                    ringRender,
                    ghostService,
                    recordService,
                    playerStorage,
                    messages,
                    equipmentService,
                    rewardService,
                    competitionService
            );
            menuService = new ElytraMenuService(this, configService, courseService, playerStorage, recordService, raceService, messages, competitionService, integrationService);
            diagnosticsService = new DiagnosticsService(this, courseService, competitionService, integrationService);
            api = new ElySkyApiService(courseService, recordService, raceService, competitionService, playerStorage);
            // Registration happens only after every service the API wraps has been constructed.
            getServer().getServicesManager().register(ElySkyApi.class, api, this, ServicePriority.Normal);

            // Integrations, commands and listeners come after all services exist because each of
            // them captures service references when it is constructed.
            registerOptionalIntegrations();
            registerCommands();
            registerListeners();
            // Handles players already online when the plugin enables. Equipment is recovered
            // before their data is loaded, and a failed load only sends the player a message
            // instead of aborting startup.
            for (Player player : Bukkit.getOnlinePlayers()) {
                equipmentService.recover(player);
                if (!playerStorage.ensureLoaded(player)) {
                    messages.send(player, "general.data-unavailable");
                }
            }
            // Starts after a one-tick delay and repeats every tick; within each tick the editor
            // runs before the race service.
            tickTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
                editorService.tick();
                raceService.tick();
            }, 1L, 1L);
            getLogger().info("Ely-sky v" + getPluginMeta().getVersion() + " enabled with " + courseService.all().size() + " course(s).");
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Ely-sky could not start safely.", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Set before any teardown so that a reload requested while the plugin is stopping is
        // rejected.
        shuttingDown = true;
        // Teardown order: stop the tick loop, close menus, end races and editor sessions, clear
        // rendered rings, and flush course and player storage last, once every active session has
        // ended.
        if (tickTask != null) tickTask.cancel();
        if (menuService != null) menuService.closeOpenMenus();
        if (raceService != null) raceService.shutdown();
        if (editorService != null) editorService.shutdown();
        if (ringRender != null) ringRender.clearAll();
        if (courseService != null) courseService.flushAll();
        if (playerStorage != null) playerStorage.flushAll();
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("Ely-sky disabled.");
    }

    /**
     * Outcome of a reload; detail is empty on success and holds the failure reason otherwise.
     */
    public record ReloadResult(boolean success, String detail) {
    }

    public ReloadResult reloadRuntime() {
        // Rejected early so that nothing is loaded or committed while the plugin is stopping.
        if (shuttingDown) return new ReloadResult(false, "The plugin is shutting down.");
        ElytraConfigService.Snapshot coreCandidate;
        CompetitionConfigService.Snapshot competitionCandidate;
        IntegrationConfigService.Snapshot integrationCandidate;
        RewardConfigService.Snapshot rewardCandidate;
        EquipmentConfigService.Snapshot equipmentCandidate;
        MessageService.Candidate messageCandidate;
        ElytraMenuService.Candidate guiCandidate;
        // Load every candidate first so a failure leaves the active configuration untouched.
        try {
            coreCandidate = configService.loadCandidate();
            competitionCandidate = competitionConfig.loadCandidate();
            integrationCandidate = integrationConfig.loadCandidate();
            rewardCandidate = rewardConfig.loadCandidate();
            equipmentCandidate = equipmentConfig.loadCandidate();
            messageCandidate = messages.loadCandidate();
            guiCandidate = menuService.loadCandidate();
        } catch (Exception exception) {
            getLogger().warning("Ely-sky reload rejected; previous runtime configuration remains active: " + exception.getMessage());
            // Falls back to the exception class name when there is no message, so a message-less
            // NullPointerException reports "NullPointerException" instead of null.
            String detail = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            return new ReloadResult(false, detail);
        }

        // Past this point every candidate loaded successfully. Open menus, races, editor sessions
        // and rendered rings are ended before any commit, so nothing keeps running against the old
        // configuration.
        menuService.closeOpenMenus();
        raceService.cancelForReload();
        editorService.shutdown();
        ringRender.clearAll();
        configService.commit(coreCandidate);
        // Called right after the core commit so the refresh reads the newly committed core values,
        // not the previous ones.
        recordService.refreshReplayCacheLimit();
        competitionConfig.commit(competitionCandidate);
        integrationConfig.commit(integrationCandidate);
        rewardConfig.commit(rewardCandidate);
        equipmentConfig.commit(equipmentCandidate);
        messages.commit(messageCandidate);
        menuService.commit(guiCandidate);
        // Runs after the integration config commit so the refresh sees the new integration
        // settings.
        integrationService.refresh();
        getLogger().info("Ely-sky configuration reloaded.");
        return new ReloadResult(true, "");
    }

    /**
     * Each integration is attempted only when its plugin is present and is guarded on its own.
     * LinkageError is caught because the optional library classes may be missing at runtime. A
     * failure only logs a warning, so startup continues without that expansion.
     */
    private void registerOptionalIntegrations() {
        if (integrationService.papiPresent()) {
            try {
                new ElySkyPlaceholderExpansion(this, courseService, recordService, playerStorage, raceService, competitionService, integrationService).register();
                getLogger().info("PlaceholderAPI expansion registered.");
            } catch (RuntimeException | LinkageError exception) {
                getLogger().log(Level.WARNING, "Could not register the Ely-sky PlaceholderAPI expansion.", exception);
            }
        }
        if (integrationService.miniPlaceholdersPresent()) {
            try {
                ElySkyMiniPlaceholdersExpansion.register(raceService, recordService, competitionService, integrationService);
                getLogger().info("MiniPlaceholders expansion registered.");
            } catch (RuntimeException | LinkageError exception) {
                getLogger().log(Level.WARNING, "Could not register the Ely-sky MiniPlaceholders expansion.", exception);
            }
        }
    }

    private void registerCommands() {
        // getCommand returns null for commands not declared in plugin.yml. The
        // IllegalStateException thrown below reaches the catch in onEnable and disables the
        // plugin.
        PluginCommand playerCommand = getCommand("elysky");
        PluginCommand adminCommand = getCommand("elyskyadmin");
        if (playerCommand == null || adminCommand == null) {
            throw new IllegalStateException("Required commands are missing from plugin.yml");
        }
        // The same object serves as executor and tab completer, so completion and execution share
        // its service references.
        ElySkyCommand playerExecutor = new ElySkyCommand(menuService, raceService, courseService, messages);
        playerCommand.setExecutor(playerExecutor);
        playerCommand.setTabCompleter(playerExecutor);
        ElySkyAdminCommand adminExecutor = new ElySkyAdminCommand(this, courseService, editorService, raceService, recordService, playerStorage, messages, diagnosticsService);
        adminCommand.setExecutor(adminExecutor);
        adminCommand.setTabCompleter(adminExecutor);
    }

    private void registerListeners() {
        // Each listener receives only the services it needs. The connection listener gets storage,
        // race, editor, message and equipment services, covering the join-time work that onEnable
        // performs for players already online.
        PluginManager manager = getServer().getPluginManager();
        register(manager, new MenuListener(menuService));
        register(manager, new EditorInteractionListener(editorService));
        register(manager, new RaceInteractionListener(raceService));
        register(manager, new RaceDamageListener(raceService));
        register(manager, new MovementFreezeListener(raceService));
        register(manager, new EquipmentProtectionListener(raceService, equipmentService));
        register(manager, new PlayerConnectionListener(playerStorage, raceService, editorService, messages, equipmentService));
    }

    /**
     * Binds each listener to this plugin, so the server drops its handlers together with the
     * plugin.
     */
    private void register(PluginManager manager, Listener listener) {
        manager.registerEvents(listener, this);
    }
}

/*
 * Builds and drives the plugin's chest-inventory menus for elytra courses: the main hub, paged
 * course and stats lists, course details, personal stats, settings, per-course ghost choices, a
 * paged leaderboard and an in-race menu. Each opener first checks that the player's data is
 * loaded, fills an ElytraMenuHolder-backed inventory through GuiConfig, and records in the holder
 * which slot maps to which course or player. When a click arrives, handleClick routes on the
 * holder's menu type, and each handler looks those slots back up. Slot positions come from gui.yml
 * keys with built-in defaults, and openers and handlers must pass the same key and default. Every
 * menu opened from a click is deferred to the next server tick.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.gui.ElytraMenuHolder;
import com.quanetra.elysky.gui.ElytraMenuType;
import com.quanetra.elysky.gui.GuiConfig;
import com.quanetra.elysky.integration.IntegrationService;
import com.quanetra.elysky.model.CourseDifficulty;
import com.quanetra.elysky.model.CourseGhostSettings;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.GhostSelection;
import com.quanetra.elysky.model.GhostSelectionType;
import com.quanetra.elysky.model.LeaderboardEntry;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.model.PlayerElytraData;
import com.quanetra.elysky.model.RaceEndReason;
import com.quanetra.elysky.storage.PlayerStorage;
import com.quanetra.elysky.util.MessageService;
import com.quanetra.elysky.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no per-player state; each open menu's state lives only in its ElytraMenuHolder, so one
 * instance serves all players and a reopened menu is always rebuilt from current data.
 */
public final class ElytraMenuService {
    private final JavaPlugin plugin;
    private final ElytraConfigService config;
    private final CourseService courses;
    private final PlayerStorage players;
    private final RecordService records;
    private final RaceService races;
    private final MessageService messages;
    private final CompetitionService competition;
    private final IntegrationService integrations;
    /**
     * Owns the active gui.yml layout; created in the constructor and replaced only through commit
     * or the bundled-defaults fallback.
     */
    private final GuiConfig gui;

    public ElytraMenuService(
        JavaPlugin plugin,
        ElytraConfigService config,
        CourseService courses,
        PlayerStorage players,
        RecordService records,
        RaceService races,
        MessageService messages,
        CompetitionService competition,
        IntegrationService integrations
    ) {
        this.plugin = plugin;
        this.config = config;
        this.courses = courses;
        this.players = players;
        this.records = records;
        this.races = races;
        this.messages = messages;
        this.competition = competition;
        this.integrations = integrations;
        // GuiConfig must exist before the try block, because both the normal commit path and the
        // catch fallback act on it.
        this.gui = new GuiConfig(plugin, messages);
        try {
            // Loading and committing are separate so that a parse or read failure is thrown before
            // anything is applied; the catch then leaves whatever GuiConfig held and switches it
            // to the bundled defaults instead.
            commit(loadCandidate());
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            plugin.getLogger().severe(
                "gui.yml could not be loaded safely; bundled defaults are active and the operator file was left untouched: "
                    + exception.getMessage()
            );
            gui.useBundledDefaults();
        }
    }

    /**
     * First half of a two-step reload: this may throw on an unreadable or invalid file without
     * changing the live layout, so callers can reject a bad file and keep the current menus
     * running.
     */
    public Candidate loadCandidate() throws IOException, InvalidConfigurationException {
        return new Candidate(gui.loadCandidate());
    }

    /**
     * Second half of the reload: swaps in a layout that loadCandidate already parsed; it does not
     * reread the file.
     */
    public void commit(Candidate candidate) {
        gui.commit(candidate.gui());
    }

    /**
     * Carries a parsed but not yet applied gui.yml between loadCandidate and commit.
     */
    public record Candidate(YamlConfiguration gui) {
    }

    /**
     * Checks only the top inventory's holder, so a player looking at their own inventory or at
     * another plugin's chest stays untouched; used when menus built from an old layout must not
     * stay open.
     */
    public void closeOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof ElytraMenuHolder) {
                player.closeInventory();
            }
        }
    }

    /**
     * Entry point for opening the plugin's menu: a player in an active race gets the restart/leave
     * menu instead of the course hub.
     */
    public void openRoot(Player player) {
        if (!ensureData(player)) {
            return;
        }
        if (races.isActive(player)) {
            openActive(player);
        } else {
            openMain(player);
        }
    }

    /*Main Menu*/
    public void openMain(Player player) {
        if (!ensureData(player)) {
            return;
        }
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.MAIN);
        // 27 and the title are fallbacks passed to GuiConfig for the "main" section; every slot
        // lookup below is bounded by the inventory's real size, not by 27.
        Inventory inventory = gui.create(holder, "main", 27, "&#FFF8DC&lElytra");
        List<ElytraCourse> available = courses.availableCourses(player);
        int courseSlot = gui.slot("main.slots.courses", 11, inventory.getSize());
        int statsSlot = gui.slot("main.slots.stats", 13, inventory.getSize());
        int settingsSlot = gui.slot("main.slots.settings", 15, inventory.getSize());
        // The course and stats buttons change with the number of reachable courses: none shows
        // inert placeholders, exactly one links both buttons straight to that course, and more
        // than one opens the paged lists. Settings is placed in every case.
        if (available.isEmpty()) {
            inventory.setItem(courseSlot, gui.item(
                "items.courses-empty",
                Material.ELYTRA,
                "&#FFF8DC&lCourses",
                List.of("&#B8B0A0No courses are currently available."),
                Map.of(),
                false
            ));
            inventory.setItem(statsSlot, gui.item(
                "items.stats-empty",
                Material.CLOCK,
                "&#FFF8DC&lMy Stats",
                List.of("&#B8B0A0No available courses yet."),
                Map.of(),
                false
            ));
        } else if (available.size() == 1) {
            ElytraCourse course = available.getFirst();
            // Only the single-course case fills courseSlots; handleMain reads a missing entry as
            // "open the list", so the empty and many-course cases need no mapping. In the empty
            // case a click opens an empty one-page list.
            holder.courseSlots().put(courseSlot, course.id());
            holder.courseSlots().put(statsSlot, course.id());
            inventory.setItem(courseSlot, courseItem(player, course, true));
            inventory.setItem(statsSlot, statsMainItem(player, course));
        } else {
            inventory.setItem(courseSlot, gui.item(
                "items.courses-browser",
                Material.ELYTRA,
                "&#FFD36E&lCourses",
                List.of(
                    "&#B8B0A0{course-count} courses are available.",
                    "",
                    "&#A8E6A1Click to choose a course."
                ),
                Map.of("course-count", available.size()),
                false
            ));
            inventory.setItem(statsSlot, gui.item(
                "items.stats-browser",
                Material.CLOCK,
                "&#FFF8DC&lMy Stats",
                List.of(
                    "&#B8B0A0View your results and ranks.",
                    "",
                    "&#A8E6A1Click to choose a course."
                ),
                Map.of(),
                false
            ));
        }
        inventory.setItem(settingsSlot, gui.item(
            "items.settings",
            Material.COMPARATOR,
            "&#FFF8DC&lCourse Settings",
            List.of("&#B8B0A0Guidance and default ghost preferences.", "", "&#A8E6A1Click to open."),
            Map.of(),
            false
        ));
        player.openInventory(inventory);
    }

    /*Record Menus*/
    public void openCourseList(Player player, int page) {
        openPagedCourseList(player, page, false);
    }

    public void openStatsList(Player player, int page) {
        openPagedCourseList(player, page, true);
    }

    /**
     * Shared by the course list and the stats list; statsMode picks the gui.yml section, the
     * holder type, and whether tiles lead to personal stats or to flying.
     */
    private void openPagedCourseList(Player player, int requestedPage, boolean statsMode) {
        if (!ensureData(player)) {
            return;
        }
        List<ElytraCourse> available = courses.availableCourses(player);
        String base = statsMode ? "stats-list" : "course-list";
        // The 54-size default and the 45/49/53 navigation defaults must match those in
        // handleCourseList, which rebuilds the same sizing to resolve clicks.
        GuiConfig.InventorySizing sizing = gui.sizing(
            base,
            54,
            statsMode ? "&#FFF8DC&lMy Elytra Stats" : "&#FFF8DC&lElytra Courses",
            GuiConfig.defaultContentSlots(),
            45,
            49,
            53
        );
        // A list with no courses still gets one page so the holder always has a valid page 0.
        // Example: 30 courses over 28 content slots gives ceil(30/28) = 2 pages.
        int pages = Math.max(1, ceilPages(available.size(), sizing.contentSlots().size()));
        // Requests past either end are pulled back in range, which is what lets the next-page
        // handler pass page + 1 without a bound. With 2 pages, a request for page 5 opens page 1.
        int page = clampPage(requestedPage, pages);
        ElytraMenuHolder holder = new ElytraMenuHolder(
            statsMode ? ElytraMenuType.STATS_LIST : ElytraMenuType.COURSE_LIST,
            page,
            null
        );
        Inventory inventory = gui.create(holder, base, sizing.size(), sizing.title());
        // Page 1 with 28 content slots starts at course index 28, and the loop stops at the end of
        // the list, so the last page may be partly empty.
        int start = page * sizing.contentSlots().size();
        for (int i = 0; i < sizing.contentSlots().size() && start + i < available.size(); i++) {
            ElytraCourse course = available.get(start + i);
            int targetSlot = sizing.contentSlots().get(i);
            // Records the slot-to-course mapping that handleCourseList reads back; the course is
            // resolved again by id on click, so a course removed in the meantime is simply
            // ignored.
            holder.courseSlots().put(targetSlot, course.id());
            inventory.setItem(targetSlot, statsMode ? statsCourseItem(player, course) : courseItem(player, course, false));
        }
        gui.addNavigation(inventory, sizing, page, pages);
        player.openInventory(inventory);
    }

    /*Course Details*/
    public void openCourseDetails(Player player, ElytraCourse course) {
        // A player without access gets no menu and no message from here; only missing player data
        // produces a message, inside ensureData.
        if (!ensureData(player) || !courses.canAccess(player, course)) {
            return;
        }
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.COURSE_DETAILS, 0, course.id());
        Inventory inventory = gui.create(holder, "course-details", 36, "&#FFF8DC&lCourse Info");
        inventory.setItem(gui.slot("course-details.start-slot", 10, inventory.getSize()), raceItem(course));
        inventory.setItem(gui.slot("course-details.info-slot", 12, inventory.getSize()), courseInfoItem(player, course));
        inventory.setItem(gui.slot("course-details.stats-slot", 14, inventory.getSize()), statsMainItem(player, course));
        // Courses that hide ranks get an informational casual tile in the same slot; handleDetails
        // also checks showRanks, so that tile does nothing when clicked.
        inventory.setItem(gui.slot("course-details.leaderboard-slot", 16, inventory.getSize()), competition.showRanks(course)
            ? leaderboardButton(player, course)
            : casualCompetitionItem(course));
        inventory.setItem(gui.slot("course-details.ghosts-slot", 22, inventory.getSize()), ghostsButton(player, course));
        inventory.setItem(gui.slot("course-details.back-slot", 31, inventory.getSize()), gui.backItem());
        player.openInventory(inventory);
    }

    /**
     * Mirrors the course details layout but centres on the player's own numbers, with a race
     * button and a link back to the full course info.
     */
    public void openPersonalStats(Player player, ElytraCourse course) {
        if (!ensureData(player) || !courses.canAccess(player, course)) {
            return;
        }
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.PERSONAL_STATS, 0, course.id());
        Inventory inventory = gui.create(holder, "personal-stats", 36, "&#FFF8DC&lPersonal Stats");
        inventory.setItem(gui.slot("personal-stats.race-slot", 10, inventory.getSize()), raceItem(course));
        inventory.setItem(gui.slot("personal-stats.stats-slot", 13, inventory.getSize()), personalStatsItem(player, course));
        inventory.setItem(gui.slot("personal-stats.course-info-slot", 16, inventory.getSize()), courseInfoItem(player, course));
        inventory.setItem(gui.slot("personal-stats.leaderboard-slot", 22, inventory.getSize()), competition.showRanks(course)
            ? leaderboardButton(player, course)
            : casualCompetitionItem(course));
        inventory.setItem(gui.slot("personal-stats.back-slot", 31, inventory.getSize()), gui.backItem());
        player.openInventory(inventory);
    }

    /*Settings*/
    public void openSettings(Player player) {
        if (!ensureData(player)) {
            return;
        }
        // The toggle and selection tiles show the values held when the menu opens; handleSettings
        // reopens this menu after each change so the tiles stay current.
        PlayerElytraData data = players.get(player);
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.SETTINGS);
        Inventory inventory = gui.create(holder, "settings", 27, "&#FFF8DC&lCourse Settings");
        inventory.setItem(gui.slot("settings.guidance-slot", 11, inventory.getSize()), toggleItem(
            Material.COMPASS,
            "Guidance Trail",
            data.guidanceTrail(),
            "Show the private flight guidance trail."
        ));
        inventory.setItem(gui.slot("settings.primary-ghost-slot", 13, inventory.getSize()), selectionItem(
            Material.PLAYER_HEAD,
            "Default Primary Ghost",
            data.defaultPrimaryGhost(),
            "Used when a course has no custom primary choice."
        ));
        inventory.setItem(gui.slot("settings.secondary-ghost-slot", 15, inventory.getSize()), selectionItem(
            Material.SKELETON_SKULL,
            "Default Secondary Ghost",
            data.defaultSecondaryGhost(),
            "Used when a course has no custom secondary choice."
        ));
        inventory.setItem(gui.slot("settings.back-slot", 22, inventory.getSize()), gui.backItem());
        player.openInventory(inventory);
    }

    public void openCourseGhosts(Player player, ElytraCourse course) {
        if (!ensureData(player) || !courses.canAccess(player, course)) {
            return;
        }
        PlayerElytraData data = players.get(player);
        // Ghost choices are stored per course id; the holder carries that id so handleCourseGhosts
        // can edit the same settings object.
        CourseGhostSettings settings = data.ghostSettings(course.id());
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.COURSE_GHOSTS, 0, course.id());
        Inventory inventory = gui.create(holder, "course-ghosts", 27, "&#FFF8DC&lCourse Ghosts");
        inventory.setItem(gui.slot("course-ghosts.primary-slot", 11, inventory.getSize()), ghostSlotItem(course, settings.primary(), true));
        inventory.setItem(gui.slot("course-ghosts.leaderboard-slot", 13, inventory.getSize()), competition.showRanks(course)
            ? leaderboardButton(player, course)
            : casualCompetitionItem(course));
        inventory.setItem(gui.slot("course-ghosts.secondary-slot", 15, inventory.getSize()), ghostSlotItem(course, settings.secondary(), false));
        inventory.setItem(gui.slot("course-ghosts.back-slot", 22, inventory.getSize()), gui.backItem());
        player.openInventory(inventory);
    }

    /*Leaderboard*/
    public void openLeaderboard(Player player, ElytraCourse course, int requestedPage) {
        // The ranks check comes before the data check, so a stale leaderboard link on a course
        // that now hides ranks sends the player to course details instead.
        if (!competition.showRanks(course)) {
            openCourseDetails(player, course);
            return;
        }
        if (!ensureData(player) || !courses.canAccess(player, course)) {
            return;
        }
        List<LeaderboardEntry> all = records.leaderboard(course);
        // The configured display size is floored at 1. With 120 ranked entries and a size of 50,
        // only the first 50 entries are paged through.
        int cap = Math.max(1, config.current().leaderboardDisplaySize());
        // subList is a view onto the list returned by the leaderboard call; it is only read while
        // this menu is built.
        List<LeaderboardEntry> entries = all.subList(0, Math.min(cap, all.size()));
        GuiConfig.InventorySizing sizing = gui.sizing(
            "leaderboard",
            54,
            "&#FFF8DC&lLeaderboard — " + course.name(),
            GuiConfig.defaultContentSlots(),
            45,
            49,
            53
        );
        int pages = Math.max(1, ceilPages(entries.size(), sizing.contentSlots().size()));
        int page = clampPage(requestedPage, pages);
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.LEADERBOARD, page, course.id());
        Inventory inventory = gui.create(holder, "leaderboard", sizing.size(), sizing.title());
        int start = page * sizing.contentSlots().size();
        // A negative best means the player has no finish on this course; leaderboardEntryItem then
        // shows a dash instead of a time difference.
        long ownBest = personalStats(player, course).bestMillis();
        for (int i = 0; i < sizing.contentSlots().size() && start + i < entries.size(); i++) {
            int absolute = start + i;
            LeaderboardEntry entry = entries.get(absolute);
            int targetSlot = sizing.contentSlots().get(i);
            // playerSlots lets handleLeaderboard turn a clicked tile back into the player whose
            // replay should become a ghost.
            holder.playerSlots().put(targetSlot, entry.playerId());
            // Ranks shown are positions in the capped list, counted from 1 across pages: the first
            // tile on page 1 with 28 content slots shows #29.
            inventory.setItem(targetSlot, leaderboardEntryItem(course, entry, absolute + 1, ownBest));
        }
        if (entries.isEmpty() && !sizing.contentSlots().isEmpty()) {
            // Places the "No Times Yet" tile at the middle content slot. With 28 content slots
            // that is index 14, and with a single content slot it is index 0.
            int emptySlot = sizing.contentSlots().get(Math.min(sizing.contentSlots().size() - 1, sizing.contentSlots().size() / 2));
            inventory.setItem(emptySlot, gui.item(
                "items.leaderboard-empty",
                Material.PAPER,
                "&#FFF8DC&lNo Times Yet",
                List.of(
                    "&#B8B0A0No one has completed this course revision yet.",
                    "",
                    "&#A8E6A1Be the first to set a time."
                ),
                Map.of(),
                false
            ));
        }
        gui.addNavigation(inventory, sizing, page, pages);
        player.openInventory(inventory);
    }

    /**
     * No data check here: the menu shows only static restart/leave buttons and reads no stored
     * player data.
     */
    public void openActive(Player player) {
        ElytraMenuHolder holder = new ElytraMenuHolder(ElytraMenuType.ACTIVE_COURSE);
        Inventory inventory = gui.create(holder, "active-course", 27, "&#FFF8DC&lActive Elytra Course");
        inventory.setItem(gui.slot("active-course.restart-slot", 11, inventory.getSize()), gui.item(
            "items.active.restart",
            Material.FIREWORK_ROCKET,
            "&#FFD36E&lRestart",
            List.of(
                "&#B8B0A0Quick restart is also Shift + left-click.",
                "",
                "&#FFD36EClick to restart."
            ),
            Map.of(),
            false
        ));
        inventory.setItem(gui.slot("active-course.info-slot", 13, inventory.getSize()), gui.item(
            "items.active.info",
            Material.ELYTRA,
            "&#FFF8DC&lCurrent Run",
            List.of("&#B8B0A0Your course remains active while this menu is open."),
            Map.of(),
            false
        ));
        inventory.setItem(gui.slot("active-course.leave-slot", 15, inventory.getSize()), gui.item(
            "items.active.leave",
            Material.BARRIER,
            "&#D96B6B&lLeave Course",
            List.of("&#B8B0A0End this run.", "", "&#D96B6BClick to leave."),
            Map.of(),
            false
        ));
        player.openInventory(inventory);
    }

    /**
     * The holder type set by each opener decides which handler reads the click; both list types
     * share one handler that tells them apart again by type.
     */
    public void handleClick(Player player, ElytraMenuHolder holder, int clicked, boolean left, boolean right) {
        switch (holder.type()) {
            case MAIN -> handleMain(player, holder, clicked, left, right);
            case COURSE_LIST, STATS_LIST -> handleCourseList(player, holder, clicked, left, right);
            case COURSE_DETAILS -> handleDetails(player, holder, clicked);
            case PERSONAL_STATS -> handlePersonalStats(player, holder, clicked);
            case SETTINGS -> handleSettings(player, clicked);
            case COURSE_GHOSTS -> handleCourseGhosts(player, holder, clicked);
            case LEADERBOARD -> handleLeaderboard(player, holder, clicked, left, right);
            case ACTIVE_COURSE -> handleActive(player, clicked);
        }
    }

    private void handleMain(Player player, ElytraMenuHolder holder, int clicked, boolean left, boolean right) {
        // Slots are resolved against the clicked inventory's size with the same keys and defaults
        // as openMain, so a gui.yml slot change keeps the openers and handlers in step.
        int size = holder.getInventory().getSize();
        int coursesSlot = gui.slot("main.slots.courses", 11, size);
        int statsSlot = gui.slot("main.slots.stats", 13, size);

        if (clicked == coursesSlot) {
            UUID id = holder.courseSlots().get(clicked);
            // No mapped course means openMain was showing the browser or empty version, so the
            // click opens page 0 of the full list.
            if (id == null) {
                // Menus are opened on the next tick, outside the click event.
                nextTick(() -> openCourseList(player, 0));
            } else courses.find(id).ifPresent(course -> {
                // With one course, right-click opens its details and any other click starts the
                // race at once.
                if (right) {
                    nextTick(() -> openCourseDetails(player, course));
                } else {
                    startFromMenu(player, course);
                }
            });
        } else if (clicked == statsSlot) {
            UUID id = holder.courseSlots().get(clicked);
            if (id == null) {
                nextTick(() -> openStatsList(player, 0));
            } else courses.find(id).ifPresent(course ->
                nextTick(() -> openPersonalStats(player, course)));
        } else if (clicked == gui.slot("main.slots.settings", 15, size)) {
            nextTick(() -> openSettings(player));
        }
    }

    private void handleCourseList(Player player, ElytraMenuHolder holder, int clicked, boolean left, boolean right) {
        // Only slot positions are needed here, so the title is left blank; the size and navigation
        // defaults must match openPagedCourseList or clicks land on the wrong slots.
        String base = holder.type() == ElytraMenuType.STATS_LIST ? "stats-list" : "course-list";
        GuiConfig.InventorySizing sizing = gui.sizing(base, 54, "", GuiConfig.defaultContentSlots(), 45, 49, 53);
        // Navigation slots are tested before course tiles, so a content slot placed on a
        // navigation slot acts as navigation. Previous is ignored on page 0.
        if (clicked == sizing.previousSlot() && holder.page() > 0) {
            nextTick(() -> {
                if (holder.type() == ElytraMenuType.STATS_LIST) openStatsList(player, holder.page() - 1);
                else openCourseList(player, holder.page() - 1);
            });
            return;
        }
        if (clicked == sizing.backSlot()) {
            nextTick(() -> openMain(player));
            return;
        }
        // Next is sent without checking the upper bound; clampPage in the opener turns a click on
        // the last page into a reopen of that same page.
        if (clicked == sizing.nextSlot()) {
            nextTick(() -> {
                if (holder.type() == ElytraMenuType.STATS_LIST) openStatsList(player, holder.page() + 1);
                else openCourseList(player, holder.page() + 1);
            });
            return;
        }
        UUID id = holder.courseSlots().get(clicked);
        if (id == null) {
            return;
        }
        ElytraCourse course = courses.find(id).orElse(null);
        if (course == null) {
            return;
        }
        // In the stats list a left-click opens personal stats and a right-click opens course
        // details; in the course list a left-click starts the race instead.
        if (holder.type() == ElytraMenuType.STATS_LIST) {
            if (right) {
                nextTick(() -> openCourseDetails(player, course));
            } else {
                nextTick(() -> openPersonalStats(player, course));
            }
        } else if (right) {
            nextTick(() -> openCourseDetails(player, course));
        } else {
            startFromMenu(player, course);
        }
    }

    private void handleDetails(Player player, ElytraMenuHolder holder, int clicked) {
        // The course is looked up again from the holder's id, so clicks in a menu whose course has
        // since been removed do nothing.
        ElytraCourse course = courses.find(holder.subjectCourseId()).orElse(null);
        if (course == null) {
            return;
        }
        int size = holder.getInventory().getSize();
        if (clicked == gui.slot("course-details.start-slot", 10, size)) {
            startFromMenu(player, course);
        } else if (clicked == gui.slot("course-details.stats-slot", 14, size)) {
            nextTick(() -> openPersonalStats(player, course));
        } else if (clicked == gui.slot("course-details.leaderboard-slot", 16, size) && competition.showRanks(course)) {
            nextTick(() -> openLeaderboard(player, course, 0));
        } else if (clicked == gui.slot("course-details.ghosts-slot", 22, size)) {
            nextTick(() -> openCourseGhosts(player, course));
        } else if (clicked == gui.slot("course-details.back-slot", 31, size)) {
            nextTick(() -> openMain(player));
        }
    }

    private void handlePersonalStats(Player player, ElytraMenuHolder holder, int clicked) {
        ElytraCourse course = courses.find(holder.subjectCourseId()).orElse(null);
        if (course == null) {
            return;
        }
        int size = holder.getInventory().getSize();
        if (clicked == gui.slot("personal-stats.race-slot", 10, size)) {
            startFromMenu(player, course);
        } else if (clicked == gui.slot("personal-stats.course-info-slot", 16, size)) {
            nextTick(() -> openCourseDetails(player, course));
        } else if (clicked == gui.slot("personal-stats.leaderboard-slot", 22, size) && competition.showRanks(course)) {
            nextTick(() -> openLeaderboard(player, course, 0));
        } else if (clicked == gui.slot("personal-stats.back-slot", 31, size)) {
            nextTick(() -> openMain(player));
        }
    }

    /**
     * Reloads player data check on click, because the update below writes into that data.
     */
    private void handleSettings(Player player, int clicked) {
        if (!ensureData(player)) {
            return;
        }
        // Uses the top inventory's size instead of a holder, since SETTINGS dispatch passes no
        // holder; the click arrives while this menu is the top inventory.
        int size = player.getOpenInventory().getTopInventory().getSize();
        boolean changed;
        if (clicked == gui.slot("settings.guidance-slot", 11, size)) {
            // players.update reports whether the change was saved; a false result leaves the menu
            // as it was and tells the player the save failed.
            changed = players.update(player, data -> data.guidanceTrail(!data.guidanceTrail()));
        } else if (clicked == gui.slot("settings.primary-ghost-slot", 13, size)) {
            // nextDefaultChoice decides the cycle order of the default ghost types; this handler
            // only steps it once per click.
            changed = players.update(player, data -> data.defaultPrimaryGhost(data.defaultPrimaryGhost().nextDefaultChoice()));
        } else if (clicked == gui.slot("settings.secondary-ghost-slot", 15, size)) {
            changed = players.update(player, data -> data.defaultSecondaryGhost(data.defaultSecondaryGhost().nextDefaultChoice()));
        } else if (clicked == gui.slot("settings.back-slot", 22, size)) {
            nextTick(() -> openMain(player));
            return;
        } else return;
        if (!changed) {
            messages.send(player, "general.data-save-failed");
        } else {
            // Reopening is navigation, so it follows the click event on the next Bukkit tick.
            nextTick(() -> openSettings(player));
        }
    }

    private void handleCourseGhosts(Player player, ElytraMenuHolder holder, int clicked) {
        ElytraCourse course = courses.find(holder.subjectCourseId()).orElse(null);
        if (course == null) {
            return;
        }
        int size = holder.getInventory().getSize();
        if (clicked == gui.slot("course-ghosts.leaderboard-slot", 13, size) && competition.showRanks(course)) {
            nextTick(() -> openLeaderboard(player, course, 0));
            return;
        }
        if (clicked == gui.slot("course-ghosts.back-slot", 22, size)) {
            nextTick(() -> openCourseDetails(player, course));
            return;
        }
        // Only the primary and secondary tiles reach the save; any other slot, including the
        // casual tile in the leaderboard position, returns here.
        boolean primary = clicked == gui.slot("course-ghosts.primary-slot", 11, size);
        boolean secondary = clicked == gui.slot("course-ghosts.secondary-slot", 15, size);
        if (!primary && !secondary) {
            return;
        }
        // The primary flag is captured so one lambda can edit either side of the same course's
        // settings.
        boolean saved = players.update(player, data -> {
            CourseGhostSettings settings = data.ghostSettings(course.id());
            GhostSelection current = primary ? settings.primary() : settings.secondary();
            // The next type is drawn from what this course currently allows, so cycling never
            // lands on a type the course disables; the new selection holds only the type, not a
            // target player.
            GhostSelection next = GhostSelection.of(nextGhostType(course, current.type()));
            if (primary) {
                settings.primary(next);
            } else {
                settings.secondary(next);
            }
        });
        if (!saved) {
            messages.send(player, "general.data-save-failed");
        } else {
            nextTick(() -> openCourseGhosts(player, course));
        }
    }

    private void handleLeaderboard(Player player, ElytraMenuHolder holder, int clicked, boolean left, boolean right) {
        ElytraCourse course = courses.find(holder.subjectCourseId()).orElse(null);
        if (course == null) {
            return;
        }
        // Same blank-title rebuild as handleCourseList; the 54 and 45/49/53 defaults must match
        // openLeaderboard.
        GuiConfig.InventorySizing sizing = gui.sizing("leaderboard", 54, "", GuiConfig.defaultContentSlots(), 45, 49, 53);
        if (clicked == sizing.previousSlot() && holder.page() > 0) {
            nextTick(() -> openLeaderboard(player, course, holder.page() - 1));
            return;
        }
        if (clicked == sizing.nextSlot()) {
            nextTick(() -> openLeaderboard(player, course, holder.page() + 1));
            return;
        }
        if (clicked == sizing.backSlot()) {
            nextTick(() -> openCourseDetails(player, course));
            return;
        }
        UUID selected = holder.playerSlots().get(clicked);
        // Only plain left or right clicks on a player tile choose a ghost; other click kinds and
        // clicks on empty slots do nothing.
        if (selected == null || (!left && !right)) {
            return;
        }
        // Checked before saving so no selection is stored on a course that allows no leaderboard
        // ghosts, or for a player whose replay is not kept.
        if (!competition.allowLeaderboardGhosts(course) || !records.leaderboardReplayAvailable(course, selected)) {
            messages.send(player, "race.ghost-unavailable");
            return;
        }
        boolean saved = players.update(player, data -> {
            CourseGhostSettings settings = data.ghostSettings(course.id());
            // Right-click fills the secondary ghost and left-click the primary, matching the hints
            // in each entry's lore.
            if (right) {
                settings.secondary(GhostSelection.leaderboard(selected));
            } else {
                settings.primary(GhostSelection.leaderboard(selected));
            }
        });
        if (!saved) {
            messages.send(player, "general.data-save-failed");
        } else {
            LeaderboardEntry entry = records.leaderboardEntry(course, selected).orElse(null);
            messages.send(player, "race.ghost-selected", Map.of(
                "slot", right ? "Secondary" : "Primary",
                "player", entry == null ? selected.toString() : entry.playerName()
            ));
            // Returns to the ghost menu so the player sees the new choice in place.
            nextTick(() -> openCourseGhosts(player, course));
        }
    }

    private void handleActive(Player player, int clicked) {
        int size = player.getOpenInventory().getTopInventory().getSize();
        // The inventory is closed at once and the race action runs a tick later, so the restart or
        // leave happens with no menu open.
        if (clicked == gui.slot("active-course.restart-slot", 11, size)) {
            player.closeInventory();
            nextTick(() -> races.quickRestart(player, RaceEndReason.QUICK_RESTART));
        } else if (clicked == gui.slot("active-course.leave-slot", 15, size)) {
            player.closeInventory();
            nextTick(() -> races.leave(player, RaceEndReason.MANUAL_LEAVE));
        }
    }

    /**
     * Closes the menu in the click event itself and starts the race on the next tick, so course
     * start is not run inside the inventory click.
     */
    private void startFromMenu(Player player, ElytraCourse course) {
        player.closeInventory();
        nextTick(() -> races.startCourse(player, course));
    }

    private ItemStack raceItem(ElytraCourse course) {
        return gui.item(
            "items.race",
            Material.FIREWORK_ROCKET,
            "&#A8E6A1&lFly {course}",
            List.of("&#B8B0A0Prepare at the course Start.", "", "&#A8E6A1Click to fly."),
            Map.of("course", course.name()),
            false
        );
    }

    /**
     * The main flag picks the hub or list section of gui.yml and the title form; rank,
     * personal-best and server-best fields are added only when the course's competition settings
     * show them.
     */
    private ItemStack courseItem(Player player, ElytraCourse course, boolean main) {
        PlayerCourseStats stats = personalStats(player, course);
        boolean showPersonal = competition.showPersonalBest(course);
        boolean showServer = competition.showServerBest(course);
        boolean showRanks = competition.showRanks(course);
        // Rank is looked up only when ranks are shown; otherwise -1 renders as "Unranked" but no
        // rank field is in the lore to use it.
        int rank = showRanks ? records.rank(course, player.getUniqueId()) : -1;
        // The gui.yml key combines four base sections with four history suffixes. Example: a
        // casual list tile showing only the personal best reads
        // items.course-list-casual-personal-only, with items.course-list-casual passed as the
        // base.
        String basePath = showRanks
            ? (main ? "items.course-main" : "items.course-list")
            : (main ? "items.course-main-casual" : "items.course-list-casual");
        String path = historyVariant(basePath, showPersonal, showServer);
        Material icon = parseMaterial(course.iconMaterial(), Material.ELYTRA, "course-icon:" + course.id());
        List<String> lore = new ArrayList<>();
        if (showPersonal) addField(lore, "Your Best", "{personal-best}");
        if (showRanks) addField(lore, "Your Rank", "{rank}");
        if (showServer) addField(lore, "Server Best", "{server-best}");
        if (!lore.isEmpty()) {
            lore.add("");
        }
        // Click hints are always added, after a blank separator that appears only when at least
        // one stat field is present.
        lore.add("&#A8E6A1Left-click to fly.");
        lore.add("&#FFD580Right-click for details.");
        return gui.itemVariant(
            path,
            basePath,
            icon,
            main ? "&#FFD36E&lCourse — {course}" : "&#FFD36E&l{course}",
            lore,
            Map.of(
                "course", course.name(),
                "personal-best", TimeUtil.raceTime(stats.bestMillis()),
                "rank", rankText(rank),
                "server-best", TimeUtil.raceTime(records.serverBestMillis(course))
            ),
            showPersonal && stats.bestMillis() >= 0
        );
    }

    private ItemStack statsMainItem(Player player, ElytraCourse course) {
        PlayerCourseStats stats = personalStats(player, course);
        boolean showPersonal = competition.showPersonalBest(course);
        boolean showRanks = competition.showRanks(course);
        int rank = showRanks ? records.rank(course, player.getUniqueId()) : -1;
        String basePath = showRanks ? "items.stats-main" : "items.stats-main-casual";
        // Personal-best visibility only adds a -no-personal suffix; there is no server-best
        // variant because this tile shows no server time.
        String path = showPersonal ? basePath : basePath + "-no-personal";
        List<String> lore = new ArrayList<>();
        if (showPersonal) addField(lore, "Best Time", "{best-time}");
        if (showRanks) addField(lore, "Rank", "{rank}");
        addField(lore, "Finishes", "{finishes}");
        lore.add("");
        lore.add("&#A8E6A1Click to view.");
        return gui.itemVariant(
            path,
            basePath,
            Material.CLOCK,
            "&#FFF8DC&lMy Stats — {course}",
            lore,
            Map.of(
                "course", course.name(),
                "best-time", TimeUtil.raceTime(stats.bestMillis()),
                "rank", rankText(rank),
                "finishes", stats.finishes()
            ),
            false
        );
    }

    private ItemStack statsCourseItem(Player player, ElytraCourse course) {
        PlayerCourseStats stats = personalStats(player, course);
        boolean showPersonal = competition.showPersonalBest(course);
        boolean showRanks = competition.showRanks(course);
        String basePath = showRanks ? "items.stats-course" : "items.stats-course-casual";
        String path = showPersonal ? basePath : basePath + "-no-personal";
        List<String> lore = new ArrayList<>();
        if (showPersonal) addField(lore, "Best Time", "{best-time}");
        if (showRanks) addField(lore, "Rank", "{rank}");
        addField(lore, "Attempts", "{attempts}");
        lore.add("");
        lore.add("&#A8E6A1Left-click for your stats.");
        lore.add("&#FFD580Right-click for course info.");
        return gui.itemVariant(
            path,
            basePath,
            Material.CLOCK,
            "&#FFF8DC&l{course}",
            lore,
            Map.of(
                "course", course.name(),
                "best-time", TimeUtil.raceTime(stats.bestMillis()),
                "rank", showRanks ? rankText(records.rank(course, player.getUniqueId())) : "",
                "attempts", stats.attempts()
            ),
            false
        );
    }

    private ItemStack courseInfoItem(Player player, ElytraCourse course) {
        PlayerCourseStats stats = personalStats(player, course);
        boolean showPersonal = competition.showPersonalBest(course);
        boolean showServer = competition.showServerBest(course);
        // NONE renders as an em dash; other levels are prettified, so HARD becomes "Hard".
        String difficulty = course.difficulty() == CourseDifficulty.NONE
            ? "—"
            : pretty(course.difficulty().name());
        List<String> lore = new ArrayList<>(List.of(
            "&#B8B0A0{description}",
            "",
            "&#D8CDB8Rings",
            " &#FFF8DC{rings}",
            "&#D8CDB8Boost Portals",
            " &#FFF8DC{boosts}",
            "&#D8CDB8Distance",
            " &#FFF8DC{distance} blocks",
            "&#D8CDB8Difficulty",
            " &#FFF8DC{difficulty}",
            "&#D8CDB8Revision",
            " &#FFF8DC{revision}"
        ));
        // One blank separator precedes the history block when at least one of the two bests is
        // shown.
        if (showPersonal || showServer) lore.add("");
        if (showServer) addField(lore, "Server Best", "{server-best}");
        if (showPersonal) addField(lore, "Your Best", "{personal-best}");
        String basePath = "items.course-info";
        String path = historyVariant(basePath, showPersonal, showServer);
        return gui.itemVariant(
            path,
            basePath,
            Material.MAP,
            "&#FFF8DC&l{course}",
            lore,
            Map.ofEntries(
                Map.entry("course", course.name()),
                Map.entry("description", course.description().isBlank() ? "A virtual Elytra time trial." : course.description()),
                Map.entry("rings", course.rings().size()),
                Map.entry("boosts", course.boostPortals().size()),
                Map.entry("distance", Math.round(courses.courseDistance(course))),
                Map.entry("difficulty", difficulty),
                Map.entry("revision", course.revision()),
                Map.entry("server-best", TimeUtil.raceTime(records.serverBestMillis(course))),
                Map.entry("personal-best", TimeUtil.raceTime(stats.bestMillis()))
            ),
            false
        );
    }

    private ItemStack personalStatsItem(Player player, ElytraCourse course) {
        PlayerCourseStats stats = personalStats(player, course);
        boolean showPersonal = competition.showPersonalBest(course);
        boolean showRanks = competition.showRanks(course);
        // Rank visibility picks the casual or ranked section, and personal-best visibility adds
        // the -no-personal suffix.
        String basePath = showRanks ? "items.personal-stats" : "items.personal-stats-casual";
        String path = showPersonal ? basePath : basePath + "-no-personal";
        List<String> lore = new ArrayList<>();
        if (showRanks) addField(lore, "Rank", "{rank}");
        if (showPersonal) addField(lore, "Best Time", "{best-time}");
        addField(lore, "Latest Time", "{latest-time}");
        addField(lore, "Average Finish", "{average-time}");
        lore.add("");
        addField(lore, "Attempts", "{attempts}");
        addField(lore, "Finishes", "{finishes}");
        addField(lore, "DNFs", "{dnfs}");
        addField(lore, "Completion", "{completion}");
        addField(lore, "Time Racing", "{time-racing}");
        return gui.itemVariant(
            path,
            basePath,
            Material.PLAYER_HEAD,
            "&#FFF8DC&l{player} — {course}",
            lore,
            Map.ofEntries(
                Map.entry("player", player.getName()),
                Map.entry("course", course.name()),
                Map.entry("rank", showRanks ? rankText(records.rank(course, player.getUniqueId())) : ""),
                Map.entry("best-time", TimeUtil.raceTime(stats.bestMillis())),
                Map.entry("latest-time", TimeUtil.raceTime(stats.latestMillis())),
                Map.entry("average-time", TimeUtil.raceTime(stats.averageFinishMillis())),
                Map.entry("attempts", stats.attempts()),
                Map.entry("finishes", stats.finishes()),
                Map.entry("dnfs", stats.dnfs()),
                Map.entry("completion", String.format(Locale.ROOT, "%.1f%%", stats.completionRate())),
                Map.entry("time-racing", TimeUtil.duration(stats.totalRaceMillis()))
            ),
            false
        );
    }

    private ItemStack leaderboardButton(Player player, ElytraCourse course) {
        List<LeaderboardEntry> leaderboard = records.leaderboard(course);
        // Callers place this button only when ranks are shown, but the rank is still guarded so
        // the tile alone cannot reveal a hidden rank.
        int rank = competition.showRanks(course) ? records.rank(course, player.getUniqueId()) : -1;
        return gui.item(
            "items.leaderboard",
            Material.GOLD_INGOT,
            "&#FFD36E&lLeaderboard",
            List.of(
                "&#D8CDB8Entries",
                " &#FFF8DC{entries}",
                "&#D8CDB8Your Rank",
                " &#FFF8DC{rank}",
                "",
                "&#A8E6A1Click to view and choose ghosts."
            ),
            Map.of(
                "entries", leaderboard.size(),
                "rank", rankText(rank)
            ),
            false
        );
    }

    private ItemStack ghostsButton(Player player, ElytraCourse course) {
        // Summarises both ghost choices through describeSelection, so a choice the course no
        // longer allows reads "Off" here.
        CourseGhostSettings settings = players.get(player).ghostSettings(course.id());
        return gui.item(
            "items.ghosts",
            Material.SOUL_LANTERN,
            "&#A7C7FF&lRace Ghosts",
            List.of(
                "&#D8CDB8Primary",
                " &#FFF8DC{primary}",
                "&#D8CDB8Secondary",
                " &#FFF8DC{secondary}",
                "",
                "&#A8E6A1Click to configure."
            ),
            Map.of(
                "primary", describeSelection(course, settings.primary()),
                "secondary", describeSelection(course, settings.secondary())
            ),
            false
        );
    }

    private ItemStack ghostSlotItem(ElytraCourse course, GhostSelection selection, boolean primary) {
        return gui.item(
            primary ? "items.ghost-primary" : "items.ghost-secondary",
            primary ? Material.PLAYER_HEAD : Material.SKELETON_SKULL,
            primary ? "&#FFD36E&lPrimary Ghost" : "&#A7C7FF&lSecondary Ghost",
            List.of(
                "&#D8CDB8Current",
                " &#FFF8DC{selection}",
                "",
                "&#A8E6A1Click to cycle.",
                "&#B8B0A0Use Leaderboard to target a specific player."
            ),
            Map.of("selection", describeSelection(course, selection)),
            selection.type() != GhostSelectionType.OFF
        );
    }

    /**
     * Builds one leaderboard tile: the icon, click hints, ghost state and final flag all follow
     * whether this entry's replay is kept.
     */
    private ItemStack leaderboardEntryItem(ElytraCourse course, LeaderboardEntry entry, int rank, long ownBest) {
        boolean replay = records.leaderboardReplayAvailable(course, entry.playerId());
        // Long.MIN_VALUE marks "no own best" so signedTime never sees it. Example: an entry at
        // 61,250 ms against an own best of 63,000 ms gives -1,750, shown as "-1.750s", meaning
        // that entry is 1.75 s faster.
        long delta = ownBest < 0 ? Long.MIN_VALUE : entry.bestMillis() - ownBest;
        String deltaText = delta == Long.MIN_VALUE ? "—" : signedTime(delta);
        return gui.item(
            "items.leaderboard-entry",
            replay ? Material.PLAYER_HEAD : Material.PAPER,
            "&#FFF8DC&l#{rank} {player}",
            List.of(
                "&#D8CDB8Time",
                " &#FFF8DC{time}",
                "&#D8CDB8Vs Your Best",
                " &#FFF8DC{delta}",
                "&#D8CDB8Ghost",
                " &#FFF8DC{ghost}",
                "",
                replay ? "&#A8E6A1Left-click: Primary ghost" : "&#B8B0A0Replay not retained for this position.",
                replay ? "&#A7C7FFRight-click: Secondary ghost" : ""
            ),
            Map.of(
                "rank", rank,
                "player", competition.showNames(course) ? integratedName(entry) : "Anonymous",
                "time", TimeUtil.raceTime(entry.bestMillis()),
                "delta", deltaText,
                "ghost", replay ? "Available" : "Timing only"
            ),
            replay
        );
    }

    /**
     * Offline players fall back to the name stored with the leaderboard entry, since no Player
     * object exists for them.
     */
    private String integratedName(LeaderboardEntry entry) {
        Player online = Bukkit.getPlayer(entry.playerId());
        return online == null ? entry.playerName() : integrations.displayName(online);
    }

    /**
     * All default-ghost tiles share one gui.yml section; the label and description placeholders
     * tell them apart.
     */
    private ItemStack selectionItem(Material material, String label, GhostSelectionType type, String description) {
        return gui.item(
            "items.ghost-default",
            material,
            "&#FFF8DC&l{option}",
            List.of(
                "&#B8B0A0{description}",
                "",
                "&#D8CDB8Current",
                " &#FFF8DC{selection}",
                "",
                "&#A8E6A1Click to cycle."
            ),
            Map.of(
                "option", label,
                "description", description,
                "selection", type.displayName()
            ),
            type != GhostSelectionType.OFF
        );
    }

    private ItemStack casualCompetitionItem(ElytraCourse course) {
        boolean showServer = competition.showServerBest(course);
        List<String> lore = new ArrayList<>();
        lore.add("&#B8B0A0This course uses Casual competition presentation.");
        if (showServer) {
            lore.add("");
            addField(lore, "Server Best", "{server-best}");
        }
        String basePath = "items.competition-casual";
        // Without a server best shown, the -no-server variant is used and the lore keeps only the
        // casual description line.
        String path = showServer ? basePath : basePath + "-no-server";
        return gui.itemVariant(
            path,
            basePath,
            Material.NETHER_STAR,
            "&#A7C7FF&lPersonal Challenge",
            lore,
            Map.of("server-best", TimeUtil.raceTime(records.serverBestMillis(course))),
            false
        );
    }

    /**
     * OFF is always first and the other types follow in a fixed order when the course allows them.
     * Example: with [OFF, PERSONAL_BEST, SERVER_RECORD], SERVER_RECORD (index 2) wraps to (2+1) %
     * 3 = 0, OFF.
     */
    private GhostSelectionType nextGhostType(ElytraCourse course, GhostSelectionType current) {
        List<GhostSelectionType> allowed = new ArrayList<>();
        allowed.add(GhostSelectionType.OFF);
        if (competition.showPersonalBest(course)) allowed.add(GhostSelectionType.PERSONAL_BEST);
        if (competition.showServerBest(course)) allowed.add(GhostSelectionType.SERVER_RECORD);
        if (competition.allowRival(course)) allowed.add(GhostSelectionType.RIVAL);
        // A current type not in the list, such as LEADERBOARD_PLAYER or a type the course has
        // since disabled, gives index -1 and resets the cycle to OFF.
        int index = allowed.indexOf(current);
        return allowed.get((index < 0 ? 0 : index + 1) % allowed.size());
    }

    /**
     * Colour, state text and the click hint all flip with the current state; the tile shows the
     * value at open time.
     */
    private ItemStack toggleItem(Material material, String name, boolean enabled, String description) {
        return gui.item(
            enabled ? "items.toggle-enabled" : "items.toggle-disabled",
            material,
            enabled ? "&#A8E6A1&l{option}" : "&#B8B0A0&l{option}",
            List.of(
                "&#B8B0A0{description}",
                "",
                "&#D8CDB8Current State",
                enabled ? " &#A8E6A1Enabled" : " &#D96B6BDisabled",
                "",
                enabled ? "&#D96B6BClick to disable." : "&#A8E6A1Click to enable."
            ),
            Map.of(
                "option", name,
                "description", description
            ),
            enabled
        );
    }

    /**
     * The checks run in order, so a type the course disallows reads "Off" before any name lookup;
     * a server-record ghost shows as "Server Best" when names are hidden.
     */
    private String describeSelection(ElytraCourse course, GhostSelection selection) {
        if (selection == null) {
            return "Off";
        }
        if (selection.type() == GhostSelectionType.PERSONAL_BEST && !competition.showPersonalBest(course)) {
            return "Off";
        }
        if (selection.type() == GhostSelectionType.SERVER_RECORD && !competition.showServerBest(course)) {
            return "Off";
        }
        if (selection.type() == GhostSelectionType.SERVER_RECORD && !competition.showNames(course)) {
            return "Server Best";
        }
        if (selection.type() == GhostSelectionType.RIVAL && !competition.allowRival(course)) {
            return "Off";
        }
        if (selection.type() == GhostSelectionType.LEADERBOARD_PLAYER && !competition.allowLeaderboardGhosts(course)) {
            return "Off";
        }
        if (selection.type() != GhostSelectionType.LEADERBOARD_PLAYER) {
            return selection.type().displayName();
        }
        // A leaderboard selection without a stored player shows the generic label, as does one
        // whose player has left the leaderboard.
        if (selection.playerId() == null) {
            return "Leaderboard Player";
        }
        return records.leaderboardEntry(course, selection.playerId()).map(LeaderboardEntry::playerName).orElse("Leaderboard Player");
    }

    /**
     * Looks up stats for the course's current revision; when none exist a fresh PlayerCourseStats
     * is returned, so callers never handle null.
     */
    private PlayerCourseStats personalStats(Player player, ElytraCourse course) {
        PlayerCourseStats stats = players.get(player).existingStats(course.id(), course.revision());
        return stats == null ? new PlayerCourseStats() : stats;
    }

    private Material parseMaterial(String raw, Material fallback, String context) {
        // Rejects null, unknown names and materials that cannot be items; each rejection is logged
        // with the context and the fallback icon is used.
        Material material = raw == null ? null : Material.matchMaterial(raw);
        if (material != null && material.isItem()) {
            return material;
        }
        plugin.getLogger().warning(
            "Invalid course icon material for " + context + " ('" + raw + "'); using " + fallback + "."
        );
        return fallback;
    }

    /**
     * Four-way suffix for the personal/server history combination: both shown keeps the base path,
     * neither shown gives -no-history.
     */
    private static String historyVariant(String basePath, boolean showPersonal, boolean showServer) {
        if (showPersonal && showServer) return basePath;
        if (showPersonal) return basePath + "-personal-only";
        if (showServer) return basePath + "-server-only";
        return basePath + "-no-history";
    }

    /**
     * Every stat field takes two lore lines: the coloured label, then the placeholder indented on
     * its own line.
     */
    private static void addField(List<String> lore, String label, String placeholder) {
        lore.add("&#D8CDB8" + label);
        lore.add(" &#FFF8DC" + placeholder);
    }

    /**
     * Any rank below 1, such as the -1 used when ranks are hidden or no rank is known, renders as
     * "Unranked".
     */
    private static String rankText(int rank) {
        return rank < 1 ? "Unranked" : "#" + rank;
    }

    /**
     * Zero counts as positive, so an equal time renders "+0.000s". Seconds are not folded into
     * minutes: -65,004 ms renders as "-65.004s".
     */
    private static String signedTime(long millis) {
        String sign = millis < 0 ? "-" : "+";
        long absolute = Math.abs(millis);
        long seconds = absolute / 1000L;
        long ms = absolute % 1000L;
        // %03d pads the millisecond part, so 5 ms renders as ".005" and not ".5".
        return sign + seconds + "." + String.format(Locale.ROOT, "%03d", ms) + "s";
    }

    /**
     * Expects a non-empty name; only the first character is capitalised, so VERY_HARD would render
     * as "Very_hard".
     */
    private static String pretty(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * The single place that reports missing player data to the player; callers just return when it
     * gives false.
     */
    private boolean ensureData(Player player) {
        if (players.ensureLoaded(player)) {
            return true;
        }
        messages.send(player, "general.data-unavailable");
        return false;
    }

    /**
     * runTask runs the action on the main server thread on the next tick, after the current click
     * event has finished.
     */
    private void nextTick(Runnable runnable) {
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    /**
     * Integer ceiling division: 30 items at 28 per page gives (30+27)/28 = 2. Zero items give 0,
     * which is why both callers raise the result to at least 1; a page size of 0 is treated as 1.
     */
    private static int ceilPages(int count, int pageSize) {
        int safePageSize = Math.max(1, pageSize);
        return (count + safePageSize - 1) / safePageSize;
    }

    /**
     * Callers always pass at least one page, so the result stays between 0 and pages - 1; a
     * negative request gives page 0.
     */
    private static int clampPage(int requested, int pages) {
        return Math.max(0, Math.min(requested, pages - 1));
    }
}

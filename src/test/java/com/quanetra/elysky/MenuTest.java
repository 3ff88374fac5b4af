/*
 * Walks the plugin's chest menus by slot clicks and checks which menu type is open after each one.
 * Each click waits one tick before reading the holder of the top inventory. A null type means no
 * plugin menu is open, which is how the tests see a menu close to start or leave a race. The tests
 * cover the root command, paging and moving between the nine imported menu types, starting and
 * leaving a race from a menu, and settings that must survive a restart on the same data directory.
 */
package com.quanetra.elysky;

import static com.quanetra.elysky.gui.ElytraMenuType.ACTIVE_COURSE;
import static com.quanetra.elysky.gui.ElytraMenuType.COURSE_DETAILS;
import static com.quanetra.elysky.gui.ElytraMenuType.COURSE_GHOSTS;
import static com.quanetra.elysky.gui.ElytraMenuType.COURSE_LIST;
import static com.quanetra.elysky.gui.ElytraMenuType.LEADERBOARD;
import static com.quanetra.elysky.gui.ElytraMenuType.MAIN;
import static com.quanetra.elysky.gui.ElytraMenuType.PERSONAL_STATS;
import static com.quanetra.elysky.gui.ElytraMenuType.SETTINGS;
import static com.quanetra.elysky.gui.ElytraMenuType.STATS_LIST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetra.elysky.api.ElySkyApi;
import com.quanetra.elysky.gui.ElytraMenuHolder;
import com.quanetra.elysky.gui.ElytraMenuType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class MenuTest {
    @TempDir
    Path dir;

    @Test
    void job03RootCommandOpensMainOrTheActiveCourseMenu() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            h.buildCourse(h.join("Ada", true), "Sky", 1);
            StandInPlayer pam = h.join("Pam", false);
            h.run(pam, "/elysky");
            assertEquals(MAIN, menu(pam));
            pam.closeInventory();
            // Extra arguments after the root command still open the main menu.
            h.run(pam, "/elysky whatever");
            assertEquals(MAIN, menu(pam));
            pam.closeInventory();
            h.startRace(pam, "Sky");
            h.run(pam, "/elysky");
            // With a race active, the root command opens the active-course menu instead of the
            // main one.
            assertEquals(ACTIVE_COURSE, menu(pam));

            // The console has no inventory, so the command answers it with a message.
            h.run(h.server.console(), "/elysky");
            assertTrue(h.server.console().messages().getLast().contains("Only players"));
        }
    }

    @Test
    void job04ClicksMoveBetweenTheMenusPageAndStartOrShowACourse() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer ada = h.join("Ada", true);
            h.buildCourse(ada, "Sky", 1);
            h.buildCourse(ada, "Cloud", 1);
            Path gui = h.data().resolve("gui.yml");
            // Only slot 10 is left for content, so the two courses split into two pages of one
            // entry and the paging buttons have somewhere to go.
            Files.writeString(gui, Files.readString(gui).replaceFirst("content-slots: \\[10, [^]]*]", "content-slots: [10]"));
            Path competition = h.data().resolve("competition.yml");
            Files.writeString(competition, Files.readString(competition).replace("default-mode: CASUAL", "default-mode: COMPETITIVE"));
            h.run(ada, "/elyskyadmin reload");
            ElySkyApi api = h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider();
            UUID cloud = api.findCourse("cloud").orElseThrow().id();

            StandInPlayer pam = h.join("Pam", false);
            h.run(pam, "/elysky");
            assertEquals(COURSE_LIST, click(h, pam, 11, false));
            // Slot 53 moves forward and slot 45 moves back, and the holder counts pages from 0.
            assertEquals(COURSE_LIST, click(h, pam, 53, false));
            assertEquals(1, holder(pam).page());
            assertEquals(COURSE_LIST, click(h, pam, 45, false));
            assertEquals(0, holder(pam).page());
            // Slot 49 leads back to the parent menu: main from the course list, course details
            // from the leaderboard.
            assertEquals(MAIN, click(h, pam, 49, false));
            assertEquals(STATS_LIST, click(h, pam, 13, false));
            assertEquals(PERSONAL_STATS, click(h, pam, 10, false));
            assertEquals(COURSE_DETAILS, click(h, pam, 16, false));
            // From course details, slot 16 opens the leaderboard and slot 22 the ghost menu, where
            // slot 13 also opens the leaderboard.
            assertEquals(LEADERBOARD, click(h, pam, 16, false));
            assertEquals(COURSE_DETAILS, click(h, pam, 49, false));
            assertEquals(COURSE_GHOSTS, click(h, pam, 22, false));
            assertEquals(LEADERBOARD, click(h, pam, 13, false));
            assertEquals(COURSE_DETAILS, click(h, pam, 49, false));
            // Slot 31 on course details returns to main, and slot 22 in settings does the same.
            assertEquals(MAIN, click(h, pam, 31, false));
            assertEquals(SETTINGS, click(h, pam, 15, false));
            assertEquals(MAIN, click(h, pam, 22, false));

            // Back on page 0 of the course list, the single entry in slot 10 is Cloud.
            click(h, pam, 11, false);
            // A right click opens the entry's details instead of starting it, and the holder
            // records which course it was opened for.
            assertEquals(COURSE_DETAILS, click(h, pam, 10, true));
            assertEquals(cloud, holder(pam).subjectCourseId());
            click(h, pam, 31, false);
            click(h, pam, 11, false);
            // A left click on the same entry closes the menu and starts a race on that course.
            assertNull(click(h, pam, 10, false));
            assertEquals(cloud, api.activeCourse(pam.getUniqueId()).orElseThrow());
            // After the countdown the root command opens the active-course menu, where slot 15
            // closes it and ends the race.
            h.ticksToGo();
            h.run(pam, "/elysky");
            assertNull(click(h, pam, 15, false));
            assertFalse(api.isRacing(pam.getUniqueId()));
        }
    }

    @Test
    void job05SettingsAreSavedAndShownAgainAfterARestart() throws Exception {
        UUID course;
        try (ServerHarness h = ServerHarness.boot(dir)) {
            h.buildCourse(h.join("Ada", true), "Sky", 1);
            course = h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider().findCourse("sky").orElseThrow().id();
            StandInPlayer pam = h.join("Pam", false);
            h.run(pam, "/elysky");
            // Right-clicking slot 11 on main goes straight to the details of the only course.
            assertEquals(COURSE_DETAILS, click(h, pam, 11, true));
            assertEquals(COURSE_GHOSTS, click(h, pam, 22, false));
            // In the ghost menu, slots 11 and 15 change this course's primary and secondary ghost,
            // and slot 22 leads back to the details.
            click(h, pam, 11, false);
            click(h, pam, 15, false);
            click(h, pam, 22, false);
            assertEquals(MAIN, click(h, pam, 31, false));
            assertEquals(SETTINGS, click(h, pam, 15, false));
            // In settings, slots 11, 13 and 15 change the guidance trail, the default primary
            // ghost and the default secondary ghost.
            click(h, pam, 11, false);
            click(h, pam, 13, false);
            click(h, pam, 15, false);

            // The player file is read from disk while the server still runs, so the clicks must
            // already have been saved.
            YamlConfiguration file = new YamlConfiguration();
            file.load(h.data().resolve("players/Pam_" + pam.getUniqueId() + ".yml").toFile());
            assertFalse(file.getBoolean("settings.guidance-trail"));
            assertEquals("SERVER_RECORD", file.getString("settings.default-primary-ghost"));
            assertEquals("RIVAL", file.getString("settings.default-secondary-ghost"));
            // Per-course choices are stored under the course id, apart from the defaults in
            // settings.
            assertEquals("SERVER_RECORD", file.getString("course-ghosts." + course + ".primary.type"));
            assertEquals("OFF", file.getString("course-ghosts." + course + ".secondary.type"));
        }
        // A second boot on the same directory has only the saved file to go on.
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer pam = h.join("Pam", false);
            h.run(pam, "/elysky");
            click(h, pam, 15, false);
            assertTrue(lore(pam, 11).contains("Disabled"));
            // The settings menu labels the stored SERVER_RECORD as Server Record, while the course
            // ghost menu below labels the same choice Server Best.
            assertTrue(lore(pam, 13).contains("Server Record"));
            assertTrue(lore(pam, 15).contains("Rival"));
            click(h, pam, 22, false);
            click(h, pam, 11, true);
            click(h, pam, 22, false);
            assertTrue(lore(pam, 11).contains("Server Best"), lore(pam, 11));
            assertTrue(lore(pam, 15).contains("Off"));
        }
    }

    /** Clicks a slot of the open menu and returns the menu open a tick later, or null. */
    private static ElytraMenuType click(ServerHarness h, StandInPlayer player, int slot, boolean right) {
        player.click(slot, right);
        // The open menu is read one tick later, once the click has been handled.
        h.server.tick(1);
        return menu(player);
    }

    private static ElytraMenuType menu(StandInPlayer player) {
        ElytraMenuHolder holder = holder(player);
        return holder == null ? null : holder.type();
    }

    private static ElytraMenuHolder holder(StandInPlayer player) {
        // A holder that is not one of the plugin's menus gives null, and menu turns that into a
        // null type.
        return player.getOpenInventory().getTopInventory().getHolder() instanceof ElytraMenuHolder holder ? holder : null;
    }

    private static String lore(StandInPlayer player, int slot) {
        // Lore lines are joined with newlines so contains checks can match any one of them.
        return player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).collect(Collectors.joining("\n"));
    }
}

/*
 * Checks the plugin's outward surfaces with real optional plugins booted beside it. These are
 * PlaceholderAPI and MiniPlaceholders placeholders, Vault money and console command rewards, Vault
 * name prefixes in the leaderboard menu, and the service API with its seven events. Each test
 * boots a server with the plugin it needs, has Ada build a course and Bea race it through harness
 * calls, then reads the result the way another plugin would. The competitive helper switches a
 * course to competitive mode where ranks are needed, and the mini helper resolves MiniMessage text
 * for one player.
 */
package com.quanetra.elysky;

import static com.quanetra.elysky.ServerHarness.assertShown;
import static com.quanetra.elysky.ServerHarness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetra.elysky.api.ElySkyApi;
import com.quanetra.elysky.api.event.RaceEndEvent;
import com.quanetra.elysky.api.event.RaceFinishEvent;
import com.quanetra.elysky.api.event.RacePrepareEvent;
import com.quanetra.elysky.api.event.RaceStartEvent;
import com.quanetra.elysky.api.event.RecordSubmitEvent;
import com.quanetra.elysky.api.event.RingPassEvent;
import com.quanetra.elysky.api.event.ServerRecordEvent;

import io.github.miniplaceholders.api.MiniPlaceholders;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Placeholders, rewards, display names and the API, as other plugins and the host reach them. */
class IntegrationTest {
    @TempDir
    Path dir;

    @Test
    void job28PlaceholderApiResolvesTheRaceAndTheBests() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir, "PlaceholderAPI")) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky Run", 1);
            h.startRace(racer, "Sky Run");
            h.flyCourse(racer, 1);
            // The finish time is cut out of the chat line so the personal-best placeholder can be
            // compared with the exact text the player saw.
            String time = racer.messages().stream().filter(m -> m.contains("Finished Sky Run in "))
                    .findFirst().orElseThrow().replaceAll(".* in (\\S+)!$", "$1");
            // Between races is_racing is false and course resolves to an empty string; the space
            // in the course name is written as an underscore inside the placeholder.
            assertEquals(time + "|false|", PlaceholderAPI.setPlaceholders(racer,
                    "%elysky_personal_best_Sky_Run%|%elysky_is_racing%|%elysky_course%"));
            // Starting by the key instead of the display name reaches the same course.
            h.startRace(racer, "sky-run");
            // Before the countdown ends the timer placeholder shows dashes, and finishes counts
            // the one earlier run.
            assertEquals("Sky Run|sky-run|--:--.---|1", PlaceholderAPI.setPlaceholders(racer,
                    "%elysky_course%|%elysky_course_key%|%elysky_time%|%elysky_finishes%"));
        }
    }

    @Test
    void job29MiniPlaceholdersResolveThroughTheRealApi() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir, "MiniPlaceholders")) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            // Competitive mode is set so that the rank placeholder can have a value.
            competitive(h, admin, "Sky");
            String text = "<elysky_course>|<elysky_course_key>|<elysky_is_racing>|<elysky_rank>";
            // With no race and no finish, course, key and rank render empty and is_racing renders
            // false.
            assertEquals("||false|", mini(racer, text));
            h.race(racer, "Sky", 1);
            h.startRace(racer, "Sky");
            // After one finish Bea ranks first, and during the new race the course and key
            // resolve.
            assertEquals("Sky|sky|true|1", mini(racer, text));
        }
    }

    @Test
    void job30RewardsPayTheFirstFinishOnceThroughVaultAndTheConsole() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir, "Vault")) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            // The rewards file offers money and one console command on a first finish, with
            // player, course key and time filled into the command.
            Files.writeString(h.data().resolve("rewards.yml"), """
                    config-version: 1
                    enabled: true
                    first-finish:
                      vault-money: 25.0
                      commands: ["/say {player} first finished {course-key} in {time}"]
                    """);
            h.run(admin, "/elyskyadmin reload");
            // Two finishes are run, and the money and the console line must each appear only once.
            h.race(racer, "Sky", 1);
            h.race(racer, "Sky", 1);
            assertEquals(25.0D, h.server.economy().getBalance(racer), 1.0E-9D);
            List<String> console = h.server.console().messages().stream().filter(m -> m.contains("first finished")).toList();
            assertEquals(1, console.size());
            // The echoed line shows the command with player, course key and time replaced; the
            // console answers it as unknown, which still shows that it was dispatched.
            assertTrue(console.getFirst().matches("Unknown command: /say Bea first finished sky in \\d+:\\d\\d\\.\\d{3}"));
            // The ledger holds a single claim carrying the first-finish reward name, matching the
            // single payment.
            List<String> claims = yaml(h.data().resolve("reward-ledger/" + racer.getUniqueId() + ".yml")).getStringList("claims");
            assertEquals(1, claims.size());
            assertTrue(claims.getFirst().contains(":first-finish:"));
        }
    }

    @Test
    void job31LeaderboardNamesCarryTheVaultPrefix() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir, "Vault")) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            competitive(h, admin, "Sky");
            Path integrations = h.data().resolve("integrations.yml");
            // The prefix is switched on by text replacement in the server copy of integrations.yml
            // and applied by the reload.
            Files.writeString(integrations, Files.readString(integrations).replace("use-prefix: false", "use-prefix: true"));
            h.run(admin, "/elyskyadmin reload");
            racer.setPrefix("[VIP] ");
            h.race(racer, "Sky", 1);
            h.run(racer, "/elysky");
            // Right-clicking slot 11 on the main menu opens the course details, and slot 16 there
            // opens the leaderboard, whose first entry sits in slot 10.
            racer.click(11, true);
            h.server.tick(1);
            racer.click(16, false);
            h.server.tick(1);
            String name = PlainTextComponentSerializer.plainText().serialize(
                    racer.getOpenInventory().getTopInventory().getItem(10).getItemMeta().displayName());
            // Rank, Vault prefix and name are combined in the entry's display name.
            assertEquals("#1 [VIP] Bea", name);
        }
    }

    @Test
    void job32TheApiReadsAndStartsRacesAndFiresTheSevenEvents() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            // A course built with 2 gets two ring events in the list below, matching the two rings
            // flown.
            h.buildCourse(admin, "Sky", 2);
            competitive(h, admin, "Sky");
            UUID id = h.courseId("sky");
            List<String> fired = new ArrayList<>();
            // Each handler only appends a tag, so the list records the order in which the events
            // fired.
            h.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(RacePrepareEvent event) { fired.add("prepare"); }
                @EventHandler public void on(RaceStartEvent event) { fired.add("start"); }
                @EventHandler public void on(RingPassEvent event) { fired.add("ring"); }
                @EventHandler public void on(RecordSubmitEvent event) { fired.add("submit"); }
                @EventHandler public void on(RaceFinishEvent event) { fired.add("finish"); }
                @EventHandler public void on(ServerRecordEvent event) { fired.add("record"); }
                @EventHandler public void on(RaceEndEvent event) { fired.add("end"); }
            }, h.plugin());
            // The API is looked up through the services manager, as another plugin would do it.
            ElySkyApi api = h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider();
            assertEquals(List.of("sky"), api.courses().stream().map(ElySkyApi.CourseView::key).toList());
            // startCourse reports success, and the racer counts as racing on that course before
            // the countdown ends.
            assertTrue(api.startCourse(racer, id));
            assertTrue(api.isRacing(racer.getUniqueId()));
            assertEquals(id, api.activeCourse(racer.getUniqueId()).orElseThrow());
            h.ticksToGo();
            h.flyCourse(racer, 2);
            // Prepare and start come first, then one ring event per ring, then submit, finish, the
            // server record from this first time on the course, and end last.
            assertEquals(List.of("prepare", "start", "ring", "ring", "submit", "finish", "record", "end"), fired);
            assertFalse(api.isRacing(racer.getUniqueId()));
            // All four time lookups agree with the leaderboard's best because Bea holds the only
            // time.
            ElySkyApi.LeaderboardView first = api.leaderboard(id, 10).getFirst();
            assertEquals("Bea", first.playerName());
            assertEquals(1, api.rank(id, racer.getUniqueId()));
            assertEquals(first.bestMillis(), api.personalBestTime(id, racer.getUniqueId()).orElseThrow());
            assertEquals(first.bestMillis(), api.serverBestTime(id).orElseThrow());
            assertEquals(first.bestMillis(), api.rankedBestTime(id, racer.getUniqueId()).orElseThrow());
            assertTrue(api.startCourse(racer, id));
            h.ticksToGo();
            // A run can be flagged after it starts; it still finishes, but the player is told why
            // it does not count.
            assertTrue(api.invalidateRun(racer.getUniqueId(), "Flagged by anticheat"));
            racer.clearShown();
            h.flyCourse(racer, 2);
            assertShown(racer, "Finished Sky", "This run does not count: Flagged by anticheat");
        }
    }

    private static void competitive(ServerHarness h, StandInPlayer admin, String course) {
        // The changes go through the admin commands in edit mode, and done closes the editing
        // session.
        h.run(admin, "/elyskyadmin edit " + course);
        h.run(admin, "/elyskyadmin set competition competitive");
        h.run(admin, "/elyskyadmin done");
        // Clearing the admin's output keeps these command replies out of later message checks.
        admin.clearShown();
    }

    private static String mini(StandInPlayer player, String text) {
        // The player is passed as the target so audience placeholders resolve for that player, and
        // the result is flattened to plain text for comparison.
        return PlainTextComponentSerializer.plainText().serialize(
                MiniMessage.miniMessage().deserialize(text, player, MiniPlaceholders.audienceGlobalPlaceholders()));
    }
}

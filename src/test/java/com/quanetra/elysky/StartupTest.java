package com.quanetra.elysky;

import static com.quanetra.elysky.ServerHarness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetra.elysky.api.ElySkyApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicesManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class StartupTest {
    /**
     * The seven default files that the first enable must copy into the data folder.
     */
    private static final List<String> FILES = List.of("config.yml", "messages.yml", "gui.yml", "competition.yml",
            "integrations.yml", "rewards.yml", "equipment.yml");

    @TempDir
    Path dir;

    @Test
    void job01EnableCopiesFilesRegistersCommandsListenersTaskAndApi() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            for (String name : FILES) assertTrue(Files.isRegularFile(h.data().resolve(name)), name);
            // A fresh install upgrades nothing, so no backup folder may appear.
            assertFalse(Files.exists(h.data().resolve("config-backups")));
            assertTrue(h.server.log().contains("INFO Ely-sky v1.0.0 enabled with 0 course(s)."), h.server.log().toString());
            ServicesManager services = h.server.getServicesManager();
            assertInstanceOf(ElySkyApi.class, services.getRegistration(ElySkyApi.class).getProvider());

            h.run(h.server.console(), "/elyskyadmin list");
            assertTrue(h.server.console().messages().getLast().contains("no courses"), h.server.console().messages().toString());
            StandInPlayer admin = h.join("Ada", true);
            h.run(admin, "/elyskyadmin create Sky");
            // The editor listener takes the start and a ring; the tick task draws the trail between.
            admin.leftClick();
            admin.move(0.5D, ServerHarness.Y, ServerHarness.SPACING);
            admin.leftClick();
            assertTrue(admin.messages().getLast().contains("Ring 1"), admin.messages().toString());
            admin.clearShown();
            // Eight ticks give the tick task time to draw the trail particles.
            h.server.tick(8);
            assertFalse(admin.particles().isEmpty());

            // onDisable is called directly while the server still runs, so the removed API
            // registration can be checked before close().
            h.plugin().onDisable();
            assertNull(services.getRegistration(ElySkyApi.class));
            assertTrue(h.server.log().contains("INFO Ely-sky disabled."));
        }
        // A course file from before keys were stored gets its key from the name, cut to fit, and the id.
        Path courses = dir.resolve("plugins/ElySky/courses");
        // The copy lowers data-version to 4, drops the key line, fixes the id and sets a long
        // name. The expected key is the name in lowercase with hyphens, cut to 55 characters, plus
        // a hyphen and the id's first 8 characters: 64 in all.
        Files.writeString(courses.resolve("old.yml"), Files.readString(courses.resolve("sky.yml"))
                .replace("data-version: 5", "data-version: 4").replaceFirst("(?m)^key: .*\n", "")
                .replaceFirst("(?m)^id: .*", "id: 3f2a9c1d-0000-4000-8000-000000000001")
                .replace("name: Sky", "name: The Long And Winding Cloud Canyon Course Of The Sky Heights"));
        try (ServerHarness h = ServerHarness.boot(dir)) {
            // Two courses load: the original sky.yml and the rewritten old file.
            assertTrue(h.server.log().contains("INFO Ely-sky v1.0.0 enabled with 2 course(s)."), h.server.log().toString());
            assertTrue(Files.exists(courses.resolve("the-long-and-winding-cloud-canyon-course-of-the-sky-hei-3f2a9c1d.yml")));
        }
    }

    @Test
    void job02JoinLoadsDataAndQuitEndsTheRaceAndUnloads() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.buildCourse(admin, "Sky", 2);
            StandInPlayer racer = h.join("Rex", false);
            h.startRace(racer, "Sky");
            ElySkyApi api = h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider();
            racer.setGliding(true);
            // Gliding to z 30 passes ring 1 but not ring 2, so the race is still running when Rex
            // quits.
            racer.fly(0.5D, ServerHarness.Y, 1.5D * ServerHarness.SPACING, 10);
            assertTrue(api.isRacing(racer.getUniqueId()));

            h.server.quit("Rex");
            assertFalse(api.isRacing(racer.getUniqueId()));
            Path file = playerFile(h, "Rex");
            UUID course = api.findCourse("sky").orElseThrow().id();
            YamlConfiguration saved = yaml(file);
            // The quit counted one DNF under the course id and revision 1 of the newly built
            // course.
            assertEquals(1, saved.getInt("courses." + course + ".revisions.1.dnfs"), saved.saveToString());

            // Unloaded: an edit made while offline is what the next join loads.
            Files.writeString(file, Files.readString(file).replace("guidance-trail: true", "guidance-trail: false"));
            racer = h.join("Rex", false);
            h.run(racer, "/elysky");
            racer.click(15, false);
            h.server.tick(1);
            racer.click(11, false);
            // After the menu clicks, the saved setting must read true.
            assertTrue(yaml(file).getBoolean("settings.guidance-trail"));
        }
    }

    @Test
    void olderConfigVersionIsBackedUpAndUpgradedNewerOneStopsTheEnable() throws Exception {
        Path data = Files.createDirectories(dir.resolve("old/plugins/ElySky"));
        // A version 1 config with the old editor key, which the upgrade must move.
        String old = "config-version: 1\neditor:\n  center-height-offset: 1.5\n";
        Files.writeString(data.resolve("config.yml"), old);
        try (ServerHarness h = ServerHarness.boot(dir.resolve("old"))) {
            assertTrue(h.server.enabled());
            List<Path> backups;
            // The upgrade leaves exactly one folder in config-backups, holding the original file.
            try (Stream<Path> list = Files.list(data.resolve("config-backups"))) {
                backups = list.toList();
            }
            assertEquals(1, backups.size());
            assertEquals(old, Files.readString(backups.getFirst().resolve("config.yml")));
            YamlConfiguration upgraded = yaml(data.resolve("config.yml"));
            // The upgrade reaches version 3 and moves the value under
            // geometry.player-reference-height-offset.
            assertEquals(3, upgraded.getInt("config-version"));
            assertEquals(1.5D, upgraded.getDouble("geometry.player-reference-height-offset"));
            assertFalse(upgraded.contains("editor.center-height-offset"));
        }

        data = Files.createDirectories(dir.resolve("new/plugins/ElySky"));
        // Version 4 is newer than the 3 this plugin writes, so it refuses to enable.
        Files.writeString(data.resolve("config.yml"), "config-version: 4\n");
        try (ServerHarness h = ServerHarness.boot(dir.resolve("new"))) {
            assertFalse(h.server.enabled());
            // The refused file is left exactly as it was.
            assertEquals("config-version: 4\n", Files.readString(data.resolve("config.yml")));
        }
    }

    @Test
    void legacyFolderIsTakenOverOnlyAtTheFirstStart() throws Exception {
        Path course;
        try (ServerHarness h = ServerHarness.boot(dir.resolve("built"))) {
            h.buildCourse(h.join("Ada", true), "Sky", 1);
            course = h.data().resolve("courses/sky.yml");
        }
        // A copy of a built course is put under the legacy folder name Ely-sky in a new server
        // folder.
        Path legacy = Files.createDirectories(dir.resolve("server/plugins/Ely-sky/courses"));
        Files.copy(course, legacy.resolve("sky.yml"));
        try (ServerHarness h = ServerHarness.boot(dir.resolve("server"))) {
            assertTrue(h.server.log().contains("INFO Migrated 1 file(s) from legacy data folder Ely-sky."), h.server.log().toString());
            assertTrue(h.server.log().contains("INFO Ely-sky v1.0.0 enabled with 1 course(s)."));
            assertEquals(Files.readString(course), Files.readString(h.data().resolve("courses/sky.yml")));
        }
        // The migrated copy is deleted, while the legacy file stays, so the next boot shows
        // whether it migrates again.
        Files.delete(dir.resolve("server/plugins/ElySky/courses/sky.yml"));
        try (ServerHarness h = ServerHarness.boot(dir.resolve("server"))) {
            assertTrue(h.server.log().contains("INFO Ely-sky v1.0.0 enabled with 0 course(s)."), h.server.log().toString());
            // The second start loads no course and leaves the legacy file unmigrated.
            assertFalse(Files.exists(h.data().resolve("courses/sky.yml")));
        }
    }

    @Test
    void unreadablePlayerDataIsQuarantinedNeverOverwrittenAndRefusesTheRace() throws Exception {
        // The offline-mode id built from "OfflinePlayer:" plus the name, as in playerFile.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        // data-version 99 is a version the plugin cannot load.
        String broken = "data-version: 99\nuuid: " + id + "\n";
        Path players = Files.createDirectories(dir.resolve("plugins/ElySky/players"));
        Path file = players.resolve("Bob_" + id + ".yml");
        Files.writeString(file, broken);
        try (ServerHarness h = ServerHarness.boot(dir)) {
            h.buildCourse(h.join("Ada", true), "Sky", 1);
            StandInPlayer bob = h.join("Bob", false);
            assertTrue(bob.messages().getLast().contains("could not be loaded"), bob.messages().toString());
            try (Stream<Path> list = Files.list(h.data().resolve("quarantine/players"))) {
                // The quarantine copy's name ends with "-load-failed-" followed by the original
                // file name.
                assertTrue(list.anyMatch(p -> p.getFileName().toString().endsWith("-load-failed-Bob_" + id + ".yml")));
            }
            bob.clearShown();
            h.run(bob, "/elysky start Sky");
            // Starting a race is refused with the same load error.
            assertTrue(bob.messages().getLast().contains("could not be loaded"), bob.messages().toString());
            assertFalse(h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider().isRacing(id));
            h.server.quit("Bob");
            // After the quit, the broken file is still byte for byte what was written.
            assertEquals(broken, Files.readString(file));
        }
    }

    private static Path playerFile(ServerHarness h, String name) {
        // Builds the path players/<name>_<offline id>.yml, where the plugin keeps that player's
        // data.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return h.data().resolve("players/" + name + "_" + id + ".yml");
    }
}

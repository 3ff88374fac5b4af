package com.quanetra.elysky;

import static com.quanetra.elysky.ServerHarness.assertShown;
import static com.quanetra.elysky.ServerHarness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetra.elysky.api.ElySkyApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The /elyskyadmin jobs and tab completion, driven by command lines and editor clicks. */
class AdminCommandTest {
    /**
     * JUnit injects an empty folder for each test, so no test sees another test's courses, records
     * or logs.
     */
    @TempDir
    Path dir;

    /**
     * Ada is an operator and Bea is not. Completions are filtered by the typed prefix and by what
     * the sender may run, and they are compared as ordered lists. A non-operator gets nothing
     * under /elyskyadmin, even after a subcommand word.
     */
    @Test
    void job15TabCompletionOffersOnlyWhatTheSenderMayRun() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            assertEquals(List.of("start", "restart", "leave"), h.server.tabComplete(racer, "/elysky "));
            // start offers the lower-case key sky, yet the prefix S still matches it, so prefix
            // matching ignores case. repair-leaderboard below offers the display name Sky after
            // the word all.
            assertEquals(List.of("sky"), h.server.tabComplete(racer, "/elysky start S"));
            assertEquals(List.of("remove", "rename", "reload", "repair-index", "repair-leaderboard", "records"),
                    h.server.tabComplete(admin, "/elyskyadmin re"));
            assertEquals(List.of("hard"), h.server.tabComplete(admin, "/elyskyadmin set difficulty h"));
            assertEquals(List.of("all", "Sky"), h.server.tabComplete(admin, "/elyskyadmin repair-leaderboard "));
            assertEquals(List.of(), h.server.tabComplete(racer, "/elyskyadmin "));
            assertEquals(List.of(), h.server.tabComplete(racer, "/elyskyadmin delete "));
        }
    }

    /**
     * With no arguments the admin sees the general help. While editing, any unknown word gives the
     * editor help for that course instead. A non-operator gets exactly one refusal per command.
     */
    @Test
    void job16HelpShowsTheBlocksOfTheNodesHeldAndEditorHelpWhileEditing() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.run(admin, "/elyskyadmin");
            assertShown(admin, "ElySky admin", "create <name>", "open <course>", "list", "delete <course>", "reload",
                    "repair-index", "records rebuild", "diagnostics");
            h.run(admin, "/elyskyadmin create Sky");
            // Drops the create output so that "Editing Sky" can only match the reply to the
            // unknown subcommand.
            admin.clearShown();
            h.run(admin, "/elyskyadmin whatever");
            assertShown(admin, "Editing Sky", "0 rings", "Left click", "trail refresh");
            h.run(racer, "/elyskyadmin");
            h.run(racer, "/elyskyadmin bogus");
            // Counted exactly because assertShown only checks order and would still pass with
            // extra lines.
            assertEquals(2, racer.messages().size());
            assertShown(racer, "You do not have permission", "You do not have permission");
        }
    }

    /**
     * Builds a course from clicks along the z line. By the expected messages, a sprinting click at
     * z 30 adds boost portal 1. Scrolling while sneaking then changes its strength while sprinting
     * and its size while not. A click at z 40 adds ring 2, and a right click undoes it.
     */
    @Test
    void job17AuthoringACourseWithClicksAndCommandsSavesIt() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.run(admin, "/elyskyadmin create Sky Loop");
            at(admin, 0);
            admin.leftClick();
            at(admin, 20);
            admin.leftClick();
            admin.setSprinting(true);
            at(admin, 30);
            admin.leftClick();
            admin.setSneaking(true);
            admin.scroll(false);
            admin.setSprinting(false);
            admin.scroll(false);
            admin.setSneaking(false);
            at(admin, 40);
            admin.leftClick();
            admin.rightClick();
            assertShown(admin, "Boost portal 1 added", "Boost strength:", "Size:", "Ring 2 added", "Last change undone");
            // Adds ring 2 at z 40 again. Ring 1 then moves to z 22 and a ring is inserted as ring
            // 2 at z 30, so ring 3 is the one at z 40; removing it leaves two rings. The boost
            // portal is moved and then removed, leaving none.
            admin.leftClick();
            h.run(admin, "/elyskyadmin move 1");
            at(admin, 22);
            admin.leftClick();
            h.run(admin, "/elyskyadmin insert 2");
            at(admin, 30);
            admin.leftClick();
            h.run(admin, "/elyskyadmin remove 3");
            h.run(admin, "/elyskyadmin move boost 1");
            admin.leftClick();
            h.run(admin, "/elyskyadmin remove boost 1");
            // The start goes to z -2 and the finish to z 60, which the saved file is checked for
            // below.
            h.run(admin, "/elyskyadmin start");
            at(admin, -2);
            admin.leftClick();
            h.run(admin, "/elyskyadmin finish");
            at(admin, 60);
            admin.leftClick();
            h.run(admin, "/elyskyadmin trail refresh");
            h.run(admin, "/elyskyadmin trail refresh 2");
            h.run(admin, "/elyskyadmin done");
            // Reopens by the key sky-loop, which the name Sky Loop gives and which the saved file
            // is also named after.
            h.run(admin, "/elyskyadmin edit sky-loop");
            assertShown(admin, "Ring 1 moved", "Ring 2 inserted", "Ring 3 removed", "Boost portal 1 moved",
                    "Boost portal 1 removed", "Start set", "Finish ring placed", "Guidance trail rebuilt",
                    "Guidance trail rebuilt", "Stopped editing Sky Loop", "Editing Sky Loop (2 rings)");
            YamlConfiguration saved = yaml(h.data().resolve("courses/sky-loop.yml"));
            assertEquals(2, saved.getList("rings").size());
            assertEquals(0, saved.getList("boost-portals").size());
            assertEquals(-2.0D, saved.getDouble("start.z"), 1.0E-9D);
            assertTrue(saved.contains("finish"));
            // A long name whose key is taken gets a suffixed key that still loads after a restart.
            for (String name : List.of("Sky-Heights", "Sky Heights")) {
                // The first pass ends the editor reopened by edit, and the second pass ends the
                // one on the first long course.
                h.run(admin, "/elyskyadmin done");
                h.run(admin, "/elyskyadmin create The Long And Winding Cloud Canyon Course Of The " + name + " Run");
            }
        }
        // Boots again over the same folder after the first server stopped. The log must count
        // three courses, so the suffixed key loaded too.
        try (ServerHarness h = ServerHarness.boot(dir)) {
            assertTrue(h.server.log().contains("INFO Ely-sky v1.0.0 enabled with 3 course(s)."), h.server.log().toString());
        }
    }

    /**
     * The rename changes the stored name but not the file key, so the file stays courses/sky.yml.
     * Values typed in lower case are saved in upper case, so feather becomes FEATHER.
     */
    @Test
    void job18RenameAndMetadataAreSavedAndBadValuesRefused() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.run(admin, "/elyskyadmin create Sky");
            h.run(admin, "/elyskyadmin rename Cloud Run");
            h.run(admin, "/elyskyadmin set description A windy loop");
            h.run(admin, "/elyskyadmin set icon feather");
            h.run(admin, "/elyskyadmin set difficulty hard");
            h.run(admin, "/elyskyadmin set permission elysky.course.cloud");
            h.run(admin, "/elyskyadmin set competition competitive");
            // Later, the saved values still show the earlier good settings, so each of the four
            // refusals changed nothing.
            admin.clearShown();
            h.run(admin, "/elyskyadmin set difficulty insane");
            h.run(admin, "/elyskyadmin set icon air");
            h.run(admin, "/elyskyadmin set competition sometimes");
            h.run(admin, "/elyskyadmin set colour red");
            assertShown(admin, "not a valid value for difficulty", "not a valid value for icon",
                    "not a valid value for competition", "not a valid value for colour");
            YamlConfiguration saved = yaml(h.data().resolve("courses/sky.yml"));
            assertEquals("Cloud Run", saved.getString("name"));
            assertEquals("A windy loop", saved.getString("metadata.description"));
            assertEquals("FEATHER", saved.getString("metadata.icon"));
            assertEquals("HARD", saved.getString("metadata.difficulty"));
            assertEquals("elysky.course.cloud", saved.getString("metadata.permission"));
            assertEquals("COMPETITIVE", saved.getString("competition"));
        }
    }

    /**
     * Draft is created and closed while still empty. validate finds a course by its display name
     * or by its key, lists each missing part of Draft as an issue, and reports none for Sky.
     */
    @Test
    void job19ListAndValidateReportEachCoursesState() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.buildCourse(admin, "Sky", 2);
            h.run(admin, "/elyskyadmin create Draft");
            h.run(admin, "/elyskyadmin done");
            admin.clearShown();
            h.run(admin, "/elyskyadmin list");
            h.run(admin, "/elyskyadmin validate Draft");
            h.run(admin, "/elyskyadmin validate sky");
            assertShown(admin, "ElySky courses", "Draft Incomplete, 0 rings", "Needs attention",
                    "Sky Open, 2 rings, 0 boosts, revision 1, Ready",
                    "Draft revision 1: 0 rings", "Issue: Start is missing.", "Issue: Finish is missing.",
                    "Sky revision 1: 2 rings, 0 boosts, guidance 3/3, Ready", "No issues found.");
        }
    }

    /**
     * Opening an unready course is refused with its issues joined by semicolons. While Sky is
     * closed, racers cannot start it. Each course file saves the active flag.
     */
    @Test
    void job20OpenRefusesAnUnreadyCourseAndCloseTakesACourseOffTheList() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            h.run(admin, "/elyskyadmin create Draft");
            h.run(admin, "/elyskyadmin done");
            admin.clearShown();
            h.run(admin, "/elyskyadmin open Draft");
            h.run(admin, "/elyskyadmin close Sky");
            assertShown(admin, "cannot be opened yet: Start is missing.; At least one timed ring is required.",
                    "Sky is now closed.");
            h.run(racer, "/elysky start Sky");
            assertShown(racer, "The course Sky is not available.");
            h.run(admin, "/elyskyadmin open Sky");
            assertShown(admin, "Sky is now open for racing.");
            h.run(racer, "/elysky start Sky");
            assertShown(racer, "Get ready for Sky");
            assertTrue(yaml(h.data().resolve("courses/sky.yml")).getBoolean("active"));
            assertFalse(yaml(h.data().resolve("courses/draft.yml")).getBoolean("active"));
        }
    }

    /**
     * A test run works on a closed course and shows a Test Finish title, but writes no record or
     * leaderboard file. files counts 0 whether a folder is missing or empty.
     */
    @Test
    void job21ATestRunFinishesWithoutSavingRecords() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.buildCourse(admin, "Sky", 2);
            h.run(admin, "/elyskyadmin close Sky");
            h.run(admin, "/elyskyadmin test Sky");
            h.ticksToGo();
            h.flyCourse(admin, 2);
            assertTrue(admin.titles().stream().anyMatch(title -> title.startsWith("Test Finish")));
            assertShown(admin, "Starting a test run of Sky", "Test run of Sky finished in");
            assertEquals(0, files(h.data().resolve("records")));
            assertEquals(0, files(h.data().resolve("leaderboards")));
            h.run(admin, "/elyskyadmin records inspect sky Ada");
            assertShown(admin, "Ada has no record on Sky.");
        }
    }

    /**
     * Deletes Sky while it has a finished race, an editor and a racer at GO. The first delete only
     * asks and leaves the file in place. The second archives the course, its records and its
     * leaderboards, and ends both the race and the edit session.
     */
    @Test
    void job22DeleteTwiceArchivesTheCourseAndStopsItsRacesAndEditors() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            StandInPlayer editor = h.join("Cy", true);
            h.buildCourse(admin, "Sky", 1);
            UUID id = h.courseId("sky");
            h.race(racer, "Sky", 1);
            h.run(editor, "/elyskyadmin edit Sky");
            h.run(racer, "/elysky start Sky");
            h.ticksToGo();
            h.run(admin, "/elyskyadmin delete Sky");
            assertShown(admin, "Delete Sky with 1 rings? Run the command again");
            assertTrue(Files.exists(h.data().resolve("courses/sky.yml")));
            h.run(admin, "/elyskyadmin delete Sky");
            assertShown(admin, "Deleted the course Sky.");
            assertFalse(Files.exists(h.data().resolve("courses/sky.yml")));
            assertFalse(Files.exists(h.data().resolve("records/" + id)));
            assertFalse(Files.exists(h.data().resolve("leaderboards/" + id)));
            assertEquals(1, files(h.data().resolve("archived-courses")));
            // Only a lower bound; the exact number of record files is not pinned.
            assertTrue(files(h.data().resolve("archived-records")) >= 2);
            assertEquals(1, files(h.data().resolve("archived-leaderboards")));
            racer.clearShown();
            h.run(racer, "/elysky leave");
            assertShown(racer, "You are not racing.");
            editor.clearShown();
            h.run(editor, "/elyskyadmin start");
            assertShown(editor, "You are not editing a course.");
        }
    }

    /**
     * A pending confirmation belongs to one sender and one target. Cy's delete does not confirm
     * Ada's, and Ada's Moon request replaces her Sky one, so Sky asks again. The record prompts
     * work the same way, so both leaderboard entries remain until Ada repeats the remove right
     * after her own prompt.
     */
    @Test
    void deleteAndRecordActionsAskAgainForAnotherSenderOrTarget() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer other = h.join("Cy", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            h.buildCourse(admin, "Moon", 1);
            h.race(racer, "Sky", 1);
            h.race(admin, "Sky", 1);
            h.run(admin, "/elyskyadmin delete Sky");
            h.run(other, "/elyskyadmin delete Sky");
            h.run(admin, "/elyskyadmin delete Moon");
            h.run(admin, "/elyskyadmin delete Sky");
            assertTrue(Files.exists(h.data().resolve("courses/sky.yml")));
            assertTrue(Files.exists(h.data().resolve("courses/moon.yml")));
            admin.clearShown();
            h.run(admin, "/elyskyadmin records remove sky Bea");
            h.run(admin, "/elyskyadmin records remove sky Ada");
            h.run(other, "/elyskyadmin records remove sky Ada");
            h.run(admin, "/elyskyadmin records reset sky");
            h.run(admin, "/elyskyadmin records remove sky Ada");
            assertShown(admin, "Remove Bea's record", "Remove Ada's record", "Reset all records of Sky",
                    "Remove Ada's record");
            assertEquals(2, yaml(h.data().resolve("leaderboards/" + h.courseId("sky") + "/1.yml")).getList("entries").size());
            h.run(admin, "/elyskyadmin records remove sky Ada");
            assertShown(admin, "Removed Ada's record on Sky.");
        }
    }

    /**
     * A message edited on disk takes effect after reload, without a restart.
     */
    @Test
    void job23ReloadAppliesAnEditedMessage() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.edit("messages.yml", "You are not racing.", "No race is running for you.");
            h.run(admin, "/elyskyadmin reload");
            h.run(admin, "/elysky leave");
            assertShown(admin, "ElySky reloaded.", "No race is running for you.");
        }
    }

    /**
     * The messages.yml edit stays on disk through both failures, yet leave keeps the old text. So
     * a reload that fails on one file applies none of the files, not even the valid one.
     */
    @Test
    void reloadRejectsABrokenFileAndKeepsTheRunningConfiguration() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.edit("messages.yml", "You are not racing.", "No race is running for you.");
            h.edit("equipment.yml", "mode: PLAYER", "mode: SOMETIMES");
            h.run(admin, "/elyskyadmin reload");
            h.run(admin, "/elysky leave");
            assertShown(admin, "Reload failed; the previous settings stay active: equipment.yml:mode must be PLAYER or LOAN",
                    "You are not racing.");
            // Restores a valid mode so that the next failure can only come from gui.yml.
            h.edit("equipment.yml", "mode: SOMETIMES", "mode: PLAYER");
            Files.writeString(h.data().resolve("gui.yml"), "main: [unclosed\n");
            h.run(admin, "/elyskyadmin reload");
            h.run(admin, "/elysky leave");
            assertShown(admin, "Reload failed", "expected ',' or ']'", "You are not racing.");
        }
    }

    /**
     * The new file name carries neither Bea's name nor her id. So the rebuilt index, which maps
     * her id to moved.yml and her lower-case name to her id, must come from the file's contents.
     */
    @Test
    void job24RepairIndexRebuildsThePlayerIndex() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            h.race(racer, "Sky", 1);
            h.server.quit("Bea");
            Path players = h.data().resolve("players");
            Files.move(players.resolve("Bea_" + racer.getUniqueId() + ".yml"), players.resolve("moved.yml"));
            Path index = h.data().resolve("player-index.yml");
            Files.delete(index);
            h.run(admin, "/elyskyadmin repair-index");
            assertShown(admin, "Player index rebuilt.");
            assertEquals("moved.yml", yaml(index).getString("players." + racer.getUniqueId()));
            assertEquals(racer.getUniqueId().toString(), yaml(index).getString("names.bea"));
        }
    }

    /**
     * repair-leaderboard all recreates the deleted board with the same best time. records rebuild
     * then overwrites a tampered best time with the true one.
     */
    @Test
    void job25RepairLeaderboardAndRecordsRebuildRestoreTheBoardFromPlayerFiles() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            h.race(racer, "Sky", 1);
            Path board = h.data().resolve("leaderboards/" + h.courseId("sky") + "/1.yml");
            long best = bestMillis(board);
            Files.delete(board);
            h.run(admin, "/elyskyadmin repair-leaderboard all");
            assertEquals(best, bestMillis(board));
            // Relies on the board writing "best-millis: " before the number; the next assertion
            // proves that the replace matched.
            Files.writeString(board, Files.readString(board).replace("best-millis: " + best, "best-millis: 999999"));
            assertEquals(999999L, bestMillis(board));
            h.run(admin, "/elyskyadmin records rebuild sky");
            assertShown(admin, "Rebuilt 1 leaderboards.", "Records of Sky rebuilt.");
            assertEquals(best, bestMillis(board));
        }
    }

    /**
     * remove and reset each need the same command twice. Once Bea is removed, Ada becomes rank 1.
     * The second reset clears the one record left, so neither a server best nor Ada's personal
     * best remains, and server.yml is gone.
     */
    @Test
    void job26RecordsInspectRemoveAndResetLeaveNoServerBest() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            StandInPlayer racer = h.join("Bea", false);
            h.buildCourse(admin, "Sky", 1);
            h.race(racer, "Sky", 1);
            h.race(admin, "Sky", 1);
            ElySkyApi api = h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider();
            UUID id = h.courseId("sky");
            h.run(admin, "/elyskyadmin records inspect sky Bea");
            assertShown(admin, "Bea — Sky revision 1", "Rank: ", "Finishes: 1");
            h.run(admin, "/elyskyadmin records remove sky Bea");
            h.run(admin, "/elyskyadmin records remove sky Bea");
            h.run(admin, "/elyskyadmin records inspect sky Bea");
            h.run(admin, "/elyskyadmin records inspect sky Ada");
            assertShown(admin, "Remove Bea's record on Sky?", "Removed Bea's record on Sky.", "Bea has no record on Sky.",
                    "Rank: 1");
            h.run(admin, "/elyskyadmin records reset sky");
            assertTrue(api.serverBestTime(id).isPresent());
            h.run(admin, "/elyskyadmin records reset sky");
            assertShown(admin, "Reset all records of Sky revision 1?", "Reset 1 records of Sky revision 1.");
            assertTrue(api.serverBestTime(id).isEmpty());
            assertTrue(api.personalBestTime(id, admin.getUniqueId()).isEmpty());
            assertFalse(Files.exists(h.data().resolve("records/" + id + "/1/server.yml")));
        }
    }

    /**
     * buildCourse cleared the chat, so the first message announces the report, and the other nine
     * must equal the report's first nine lines.
     */
    @Test
    void job27DiagnosticsWritesAReportAndShowsItsFirstLines() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Ada", true);
            h.buildCourse(admin, "Sky", 1);
            h.run(admin, "/elyskyadmin diagnostics");
            List<Path> reports;
            try (Stream<Path> listing = Files.list(h.data().resolve("diagnostics"))) {
                reports = listing.toList();
            }
            assertEquals(1, reports.size());
            assertTrue(reports.getFirst().getFileName().toString().matches("elysky-\\d+\\.txt"));
            List<String> lines = Files.readAllLines(reports.getFirst());
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("Courses: 1 (open=1")));
            assertTrue(admin.messages().getFirst().contains("Diagnostics report written to"));
            assertEquals(lines.subList(0, 9), admin.messages().subList(1, admin.messages().size()));
        }
    }

    /**
     * Reads best-millis from the first entry through Number, because YAML loads small whole
     * numbers such as 999999 as Integer, which a cast to Long would reject.
     */
    private static long bestMillis(Path board) throws Exception {
        return ((Number) ((java.util.Map<?, ?>) yaml(board).getList("entries").getFirst()).get("best-millis")).longValue();
    }

    /**
     * Keeps x at 0.5 and height at ServerHarness.Y, facing yaw 0, which is +z in Minecraft, as on
     * the harness course.
     */
    private static void at(StandInPlayer player, double z) {
        player.teleport(new Location(player.getWorld(), 0.5D, ServerHarness.Y, z, 0F, 0F));
    }

    /**
     * Counts regular files anywhere under the folder and gives 0 when the folder is absent. The
     * walk stream is closed because it holds directory handles.
     */
    private static long files(Path folder) throws Exception {
        if (!Files.exists(folder)) return 0;
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).count();
        }
    }
}

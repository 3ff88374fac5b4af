package com.quanetra.elysky;

import static com.quanetra.elysky.ServerHarness.SPACING;
import static com.quanetra.elysky.ServerHarness.Y;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetra.elysky.api.ElySkyApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class RaceTest {
    /**
     * Captures minutes, two-digit seconds and three-digit milliseconds, e.g. "Finished Sky in
     * 1:02.345!" gives groups 1, 02 and 345.
     */
    private static final Pattern FINISHED = Pattern.compile("Finished Sky in (\\d+):(\\d{2})\\.(\\d{3})!");

    /**
     * JUnit gives each test its own empty folder. Tests that boot twice reuse it to see what the
     * first server left on disk.
     */
    @TempDir
    Path dir;

    @Test
    void job06StartFreezesTeleportsToTheStartAndCountsDown() throws Exception {
        // The racer is first placed away from the start, so that the later position check proves a
        // teleport happened.
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            racer.teleport(new Location(racer.getWorld(), 40.5, 90, 40.5, 90F, 10F));
            h.run(racer, "/elysky start Sky");
            // While frozen, a change of position is refused but turning the view is allowed.
            assertFalse(racer.move(42, 90, 42));
            assertTrue(racer.look(45F, 0F));
            // These 10 ticks are the freeze before the teleport, the same first 10 that ticksToGo
            // counts.
            h.server.tick(10);
            Location at = racer.getLocation();
            assertEquals(List.of(0.5, Y, 0.5, 0F, 0F), List.of(at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
            assertFalse(racer.move(0.5, Y, 3));
            // That is 10 ticks for the freeze after the teleport, three countdown seconds of 20
            // ticks and one spare tick, 71 in all.
            h.server.tick(10 + 3 * 20 + 1);
            // Titles are recorded as "title | subtitle"; splitting on " | " keeps only the main
            // title.
            assertEquals(List.of("3", "2", "1", "GO!"), racer.titles().stream().map(title -> title.split(" \\| ")[0]).toList());
        }
    }

    @Test
    void startRefusesAnUnknownClosedOrIncompleteCourse() throws Exception {
        // Three refusals are covered: Nowhere does not exist, Sky is built but closed, and Half
        // has only a start point.
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            StandInPlayer admin = h.server.player("Admin");
            h.run(admin, "/elyskyadmin create Half");
            // A single left click places only the start of Half, so it has no rings and no finish.
            admin.leftClick();
            h.run(admin, "/elyskyadmin done");
            h.run(admin, "/elyskyadmin close Sky");
            // The key lookup is lowercase. Half does exist, so its refusal below comes from being
            // incomplete, not from being absent.
            assertTrue(api(h).findCourse("half").isPresent());
            for (String course : List.of("Nowhere", "Sky", "Half")) h.run(racer, "/elysky start " + course);
            // Every message carries the "ElySky » " prefix, which unprefixed removes before
            // comparing.
            assertEquals(List.of("The course Nowhere is not available.", "The course Sky is not available.", "The course Half is not available."),
                    racer.messages().stream().map(RaceTest::unprefixed).toList());
            assertFalse(api(h).isRacing(racer.getUniqueId()));
        }
    }

    @Test
    void job07FlyingARaceFinishesWithTheTime() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            h.startRace(racer, "Sky");
            // flyCourse with 2 rings glides to z 62 in 30 steps, through the rings at z 20 and 40
            // and the finish at z 60.
            h.flyCourse(racer, 2);
            assertTrue(racer.actionBars().contains("Fly through the first ring of Sky to start the timer"));
            // The race bar reads "course | elapsed | passed/total rings". A straight flight shows
            // 2/2 before one second has passed, hence 0:00.
            assertTrue(racer.actionBars().stream().anyMatch(bar -> bar.matches("Sky \\| 0:00\\.\\d{3} \\| 2/2 rings")));
            assertTrue(racer.particles().stream().anyMatch(shown -> shown.particle() == Particle.END_ROD));
            long millis = finishedMillis(racer);
            // The finish title uses the same m:ss.SSS format that time() rebuilds from the chat
            // value.
            assertEquals("Finish! | " + time(millis), racer.titles().getLast());
            assertFalse(api(h).isRacing(racer.getUniqueId()));
        }
    }

    @Test
    void aMissedRingShowsTheRecoveryAndRestartsTheCourse() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            // The default recovery time of 8 seconds is cut to 1, so that the 1.1-second sleep
            // below runs past it.
            configure(h, "config.yml", "missed-ring-recovery-seconds: 8.0", "missed-ring-recovery-seconds: 1.0");
            h.startRace(racer, "Sky");
            racer.setGliding(true);
            // Twenty-five steps to z 25 pass ring 1 at z 20.
            racer.fly(0.5, Y, SPACING + 5, 25);
            // Moving 15 blocks sideways while crossing z 40 goes around ring 2 instead of through
            // it.
            racer.fly(15.5, Y, 2 * SPACING + 5, 20);
            assertTrue(racer.actionBars().getLast().startsWith("Missed checkpoint: 2! Fly back within"));
            // The recovery deadline is counted in wall-clock time: sleep past it, then one tick
            // lets the plugin notice.
            Thread.sleep(1_100);
            h.server.tick(1);
            assertEquals("Checkpoint 2 was missed. Restarting Sky.", unprefixed(racer.messages().getLast()));
            // A restart repeats the start's freeze and countdown, so ticksToGo brings the racer to
            // GO at the start, z 0.5.
            h.ticksToGo();
            assertEquals(0.5, racer.getLocation().getZ());
            assertEquals("GO! | Fly through the rings", racer.titles().getLast());
        }
    }

    @Test
    void aBoostPortalLaunchesTheGlidingRacer() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer admin = h.join("Admin", true);
            h.run(admin, "/elyskyadmin create Sky");
            // The first click at z 0.5 places the start, SPACING places a normal ring, and 1.5 *
            // SPACING (z 30) is the only point clicked while sprinting; it is where the racer is
            // later boosted.
            for (double z : new double[] {0.5, SPACING, 1.5 * SPACING}) {
                admin.setSprinting(z > SPACING);
                admin.teleport(new Location(admin.getWorld(), 0.5, Y, z, 0F, 0F));
                admin.leftClick();
            }
            admin.setSprinting(false);
            h.run(admin, "/elyskyadmin finish");
            // After finish, one click at z 60 places the finish.
            admin.teleport(new Location(admin.getWorld(), 0.5, Y, 3 * SPACING, 0F, 0F));
            admin.leftClick();
            h.run(admin, "/elyskyadmin done");
            h.run(admin, "/elyskyadmin open Sky");
            StandInPlayer racer = h.join("Racer", false);
            h.startRace(racer, "Sky");
            racer.setGliding(true);
            // Twenty-nine steps stop just short of z 30, so that the boost point is crossed in one
            // known step of one block.
            racer.fly(0.5, Y, 1.5 * SPACING - 0.5, 29);
            racer.fly(0.5, Y, 1.5 * SPACING + 0.5, 1);
            // The expected z speed is 1.25 times the announced factor 1.35, i.e. 1.6875, within
            // 1e-9.
            assertEquals(1.25 * 1.35, racer.getVelocity().getZ(), 1e-9);
            assertTrue(racer.messages().contains("ElySky » Boost! x1.35"));
        }
    }

    @Test
    void job08RecordsAreSavedAnnouncedAndSurviveARestart() throws Exception {
        UUID courseId;
        UUID racerId;
        int revision;
        long millis;
        // h is null because no server runs yet. The file is built from the bundled default, and
        // the first boot reads COMPETITIVE.
        configure(null, "competition.yml", "default-mode: CASUAL", "default-mode: COMPETITIVE");
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            racerId = racer.getUniqueId();
            // The course id and revision are read now because the record files are stored under
            // them.
            courseId = api(h).findCourse("sky").orElseThrow().id();
            revision = api(h).findCourse("sky").orElseThrow().revision();
            h.startRace(racer, "Sky");
            h.flyCourse(racer, 2);
            millis = finishedMillis(racer);
            List<String> shown = racer.messages().stream().map(RaceTest::unprefixed).toList();
            assertTrue(shown.containsAll(List.of("New personal best: " + time(millis) + " (first recorded time)",
                    "New server record: " + time(millis) + "!", "Rank: Unranked → #1")), shown.toString());
        }
        // close() has stopped the server, so each of these files must already be on disk.
        Path records = dir.resolve("plugins/ElySky/records/" + courseId + "/" + revision);
        for (String file : List.of("personal/" + racerId + ".yml", "leaderboard/" + racerId + ".yml", "server.yml", "server-meta.yml")) {
            assertTrue(Files.isRegularFile(records.resolve(file)), file);
        }
        assertTrue(Files.isRegularFile(dir.resolve("plugins/ElySky/leaderboards/" + courseId + "/" + revision + ".yml")));
        // A second boot on the same folder must rebuild the best times, the rank and the ghost
        // flag from those files alone.
        try (ServerHarness h = ServerHarness.boot(dir)) {
            ElySkyApi api = api(h);
            assertEquals(millis, api.personalBestTime(courseId, racerId).orElseThrow());
            assertEquals(millis, api.serverBestTime(courseId).orElseThrow());
            assertEquals(1, api.rank(courseId, racerId));
            assertTrue(api.leaderboard(courseId, 10).getFirst().ghostAvailable());
        }
    }

    @Test
    void aSlowerFinishIsNoPersonalBestAndKeepsTheBest() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            h.startRace(racer, "Sky");
            h.flyCourse(racer, 2);
            long best = finishedMillis(racer);
            // Clearing the chat limits the "personal best" check and finishedMillis to the second
            // run.
            racer.clearShown();
            // The 250 ms pause after ring 1 makes this run slower than the straight first flight.
            slowRace(h, racer, 250);
            assertTrue(finishedMillis(racer) > best);
            assertTrue(racer.messages().stream().noneMatch(message -> message.contains("personal best")), racer.messages().toString());
            UUID courseId = api(h).findCourse("sky").orElseThrow().id();
            assertEquals(best, api(h).personalBestTime(courseId, racer.getUniqueId()).orElseThrow());
        }
    }

    @Test
    void job09GhostsReplayThePersonalBestAndTheServerRecord() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer leader = built(h);
            // The leader pauses 100 ms and the racer 300 ms, so the server record and the racer's
            // own best are different runs.
            slowRace(h, leader, 100);
            StandInPlayer racer = h.join("Second", false);
            slowRace(h, racer, 300);
            h.startRace(racer, "Sky");
            racer.setGliding(true);
            // The last step crosses ring 1, long before the ghosts' runs end.
            racer.fly(0.5, Y, SPACING - 1, 20);
            racer.fly(0.5, Y, SPACING + 1, 1);
            List<Mannequin> ghosts = racer.getWorld().getEntitiesByClass(Mannequin.class);
            // Exactly two mannequins are expected when the ghosts are the racer's own best and the
            // leader's server record.
            assertEquals(2, ghosts.size());
            assertTrue(ghosts.stream().allMatch(racer::canSee));
            // The leader is not racing and sees neither ghost.
            assertFalse(ghosts.stream().anyMatch(leader::canSee));
            h.run(racer, "/elysky leave");
            assertTrue(racer.getWorld().getEntitiesByClass(Mannequin.class).isEmpty());

            // Ranks shown but no leaderboard ghosts allowed: a click on an entry keeps the ghost chosen before.
            h.edit("competition.yml", "default-mode: CASUAL", "default-mode: COMPETITIVE");
            h.edit("competition.yml", "allow-leaderboard-player-ghosts: true", "allow-leaderboard-player-ghosts: false");
            // The reload applies both edits to the running plugin before the menu is opened.
            h.run(h.server.console(), "/elyskyadmin reload");
            h.run(racer, "/elysky");
            for (int slot : new int[] {11, 16, 10}) {
                // Only the click on slot 11 passes true as its second argument. The tick after
                // each click lets the menu update before the next one.
                racer.click(slot, slot == 11);
                h.server.tick(1);
            }
            ServerHarness.assertShown(racer, "That ghost is not available.");
            // The refused ghost choice must not reach the player's saved file, named
            // name_uuid.yml.
            assertFalse(Files.readString(h.data().resolve("players/Second_" + racer.getUniqueId() + ".yml")).contains("LEADERBOARD_PLAYER"));
        }
    }

    @Test
    void job10QuickRestartByCommandOrSneakSwing() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            h.run(racer, "/elysky restart");
            // A restart asked for outside a race is answered, not ignored.
            assertEquals("You are not racing.", unprefixed(racer.messages().getLast()));
            h.startRace(racer, "Sky");
            racer.setGliding(true);
            // Twenty-five steps pass ring 1, so the restart message names checkpoint 2 as the next
            // one.
            racer.fly(0.5, Y, SPACING + 5, 25);
            h.run(racer, "/elysky restart");
            assertEquals("Restarting Sky (next checkpoint was 2).", unprefixed(racer.messages().getLast()));
            h.ticksToGo();
            assertEquals(0.5, racer.getLocation().getZ());
            racer.setSneaking(true);
            // Sneaking while swinging also restarts. No ring has been passed since the last
            // restart, so the next checkpoint is 1.
            racer.swing();
            assertEquals("Restarting Sky (next checkpoint was 1).", unprefixed(racer.messages().getLast()));
            assertTrue(api(h).isRacing(racer.getUniqueId()));
        }
    }

    @Test
    void job11LeavingAWorldChangeATeleportOrQuittingEndTheRaceAsADnf() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            // Four ways to end the race: the leave command, a move to the nether, a teleport far
            // away and quitting.
            List<Runnable> endings = List.of(
                    () -> h.run(racer, "/elysky leave"),
                    () -> racer.changeWorld(h.server.world("nether")),
                    () -> racer.teleport(new Location(racer.getWorld(), 500, 80, 500)),
                    () -> h.server.quit("Racer"));
            for (Runnable ending : endings) {
                // Each round first brings the racer back to the overworld, since the second ending
                // moved it to the nether.
                racer.changeWorld(h.server.world("world"));
                startPastRingOne(h, racer);
                ending.run();
                assertFalse(api(h).isRacing(racer.getUniqueId()));
            }
            // Only three "left" messages are expected for four endings, but all four count as DNFs
            // in the player file.
            assertEquals(List.of("You left the course.", "Race ended: you left the course's world.", "You left the course."),
                    racer.messages().stream().map(RaceTest::unprefixed).filter(message -> message.contains("left")).toList());
            assertEquals(4, dnfs(h));
        }
    }

    @Test
    void flyingNoRingForTheAbandonTimeEndsTheRace() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            // The abandon time is cut from 30 to 5 seconds, so that the 5.1-second sleep runs past
            // it.
            configure(h, "config.yml", "no-ring-abandon-seconds: 30.0", "no-ring-abandon-seconds: 5.0");
            startPastRingOne(h, racer);
            Thread.sleep(5_100);
            h.server.tick(1);
            assertEquals("Race abandoned: no ring was passed for too long.", unprefixed(racer.messages().getLast()));
            // Quitting unloads the racer and writes the player file that dnfs() reads.
            h.server.quit("Racer");
            assertEquals(1, dnfs(h));
        }
    }

    @Test
    void job12RocketsFollowTheConfiguredMode() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            h.startRace(racer, "Sky");
            // The default mode allows rockets.
            assertTrue(racer.rocket());
            configure(h, "config.yml", "mode: \"ALLOW\"", "mode: \"DISABLE\"");
            // The race started before the reload keeps allowing rockets; the DISABLE mode only
            // applies from the next start.
            assertTrue(racer.rocket());
            h.startRace(racer, "Sky");
            assertFalse(racer.rocket());
            assertEquals("Rockets are disabled on this course.", unprefixed(racer.messages().getLast()));
        }
    }

    @Test
    void aRocketLimitRefusesTheBoostPastTheLimit() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            // Matching the mode line together with the limit line below it changes only the block
            // that has both.
            configure(h, "config.yml", "mode: \"ALLOW\"\n    limit: 3", "mode: \"LIMIT\"\n    limit: 2");
            h.startRace(racer, "Sky");
            // With a limit of 2, the first two rockets are used and the third is refused.
            assertEquals(List.of(true, true, false), List.of(racer.rocket(), racer.rocket(), racer.rocket()));
            assertEquals("You have used all 2 rockets for this run.", unprefixed(racer.messages().getLast()));
        }
    }

    @Test
    void job13LoanGearIsFixedDuringTheRaceAndTheChestplateComesBack() throws Exception {
        // LOAN is written before boot, so the first enable already reads it.
        configure(null, "equipment.yml", "mode: PLAYER", "mode: LOAN");
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            racer.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
            h.startRace(racer, "Sky");
            assertEquals(Material.ELYTRA, racer.getInventory().getChestplate().getType());
            int rockets = slotOf(racer, Material.FIREWORK_ROCKET);
            // The loaned stack holds 16 rockets. slotOf finds the first slot of that type.
            assertEquals(16, racer.getInventory().getItem(rockets).getAmount());
            // The loaned rockets cannot be dropped during the race.
            assertFalse(racer.drop(rockets));
            racer.click(6, false);
            assertEquals(Material.ELYTRA, racer.getInventory().getChestplate().getType());
            // The rockets' number key pressed over an empty slot leaves them where they are.
            racer.numberKey(9, rockets);
            assertEquals(rockets, slotOf(racer, Material.FIREWORK_ROCKET));
            h.run(racer, "/elysky leave");
            // Leaving gives back the diamond chestplate and removes every loaned rocket, so slotOf
            // returns -1.
            assertEquals(Material.DIAMOND_CHESTPLATE, racer.getInventory().getChestplate().getType());
            assertEquals(-1, slotOf(racer, Material.FIREWORK_ROCKET));
        }
    }

    @Test
    void loanGearIsRecoveredOnJoinAfterACrash() throws Exception {
        configure(null, "equipment.yml", "mode: PLAYER", "mode: LOAN");
        // This server is not in a try-with-resources block, so it is never closed and its plugin
        // never restores the gear.
        ServerHarness crashed = ServerHarness.boot(dir);
        StandInPlayer before = built(crashed);
        before.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
        crashed.startRace(before, "Sky");
        // A crash: the server and its plugin go away without onDisable, so nothing is restored.
        HandlerList.unregisterAll(crashed.plugin());
        // The static server reference is cleared so that the next boot can install its own on the
        // same folder.
        Bukkit.setServer(null);
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = h.join("Racer", false);
            // The first join after the restart puts the chestplate back from the recovery file.
            assertEquals(Material.DIAMOND_CHESTPLATE, racer.getInventory().getChestplate().getType());
            // Once the gear is restored, the racer's id is gone from the recovery file.
            assertFalse(Files.readString(h.data().resolve("equipment-recovery.yml")).contains(racer.getUniqueId().toString()));
        }
    }

    @Test
    void job14FallAndCollisionDamageIsCancelledOnlyWhileRacing() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer racer = built(h);
            // damage() reports whether the damage went through: outside a race, fall and wall
            // damage both apply.
            assertEquals(List.of(true, true), List.of(racer.damage(DamageCause.FALL), racer.damage(DamageCause.FLY_INTO_WALL)));
            h.startRace(racer, "Sky");
            // During the race, fall and wall-collision damage are cancelled but lava still
            // applies.
            assertEquals(List.of(false, false, true),
                    List.of(racer.damage(DamageCause.FALL), racer.damage(DamageCause.FLY_INTO_WALL), racer.damage(DamageCause.LAVA)));
        }
    }

    /** Builds and opens the two-ring course Sky as Admin and returns the joined non-op Racer. */
    private static StandInPlayer built(ServerHarness h) {
        h.buildCourse(h.join("Admin", true), "Sky", 2);
        return h.join("Racer", false);
    }

    private static void startPastRingOne(ServerHarness h, StandInPlayer racer) {
        h.startRace(racer, "Sky");
        racer.setGliding(true);
        // Twenty-five steps to z 25 cross ring 1 at z 20, which starts the timer, and stop short
        // of ring 2 at z 40.
        racer.fly(0.5, Y, SPACING + 5, 25);
    }

    /** A whole race that pauses after ring 1, so it is slower than a straight flight. */
    private static void slowRace(ServerHarness h, StandInPlayer racer, long pauseMillis) throws InterruptedException {
        startPastRingOne(h, racer);
        // The pause is real time, which is how the run's recorded time grows.
        Thread.sleep(pauseMillis);
        h.flyCourse(racer, 2);
    }

    private static int slotOf(StandInPlayer player, Material type) {
        ItemStack[] contents = player.getInventory().getContents();
        // Returns the first inventory index holding that material, or -1 when there is none.
        for (int i = 0; i < contents.length; i++) if (contents[i] != null && contents[i].getType() == type) return i;
        return -1;
    }

    private static long finishedMillis(StandInPlayer racer) {
        // If several runs finished, reduce keeps the last match; orElseThrow fails the test when
        // no finish message exists.
        Matcher matcher = racer.messages().stream().map(FINISHED::matcher).filter(Matcher::find).reduce((a, b) -> b).orElseThrow();
        // For example, 1:02.345 gives 1 * 60000 + 2 * 1000 + 345 = 62345.
        return Long.parseLong(matcher.group(1)) * 60_000 + Long.parseLong(matcher.group(2)) * 1_000 + Long.parseLong(matcher.group(3));
    }

    private static String time(long millis) {
        // The inverse of finishedMillis: 62345 gives 62345 / 60000 = 1, 62345 / 1000 % 60 = 2 and
        // 62345 % 1000 = 345, i.e. "1:02.345".
        return String.format("%d:%02d.%03d", millis / 60_000, millis / 1_000 % 60, millis % 1_000);
    }

    private static String unprefixed(String message) {
        // The "^" anchor removes the prefix only at the start of the message.
        return message.replaceFirst("^ElySky » ", "");
    }

    private static ElySkyApi api(ServerHarness h) {
        // The API is looked up again on each call, so it comes from the server currently booted.
        return h.server.getServicesManager().getRegistration(ElySkyApi.class).getProvider();
    }

    private static long dnfs(ServerHarness h) throws IOException {
        try (Stream<Path> files = Files.list(h.data().resolve("players"))) {
            // The first player file whose name starts with "Racer_" is used. orElseThrow fails if
            // the racer was never saved.
            Path file = files.filter(path -> path.getFileName().toString().startsWith("Racer_")).findFirst().orElseThrow();
            // The value of the first "dnfs:" line in the file is returned.
            Matcher matcher = Pattern.compile("dnfs: (\\d+)").matcher(Files.readString(file));
            assertTrue(matcher.find());
            return Long.parseLong(matcher.group(1));
        }
    }

    /**
     * Replaces text in a data-folder file, taken from the bundled default when absent, then reloads
     * the running server, if any.
     */
    private void configure(ServerHarness h, String file, String from, String to) throws IOException {
        Path target = dir.resolve("plugins/ElySky/" + file);
        // The data-folder copy wins when it exists; before the first boot it does not, so the
        // bundled resource is used.
        String text = Files.exists(target) ? Files.readString(target)
                : new String(getClass().getResourceAsStream("/" + file).readAllBytes(), StandardCharsets.UTF_8);
        // A default that no longer contains the expected text fails here instead of writing an
        // unchanged file.
        assertTrue(text.contains(from), from);
        Files.createDirectories(target.getParent());
        Files.writeString(target, text.replace(from, to));
        // A running server applies the edit through the console reload; with no server, the next
        // boot reads the file.
        if (h != null) h.run(h.server.console(), "/elyskyadmin reload");
    }
}

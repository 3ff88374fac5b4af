/*
 * Drives a booted server through failure cases and checks that the plugin keeps working. Replay
 * files it cannot load land in a quarantine folder and spawn no ghosts. A broken reward ledger
 * blocks payment and is left untouched. Missing or bad message and menu values fall back to the
 * bundled defaults, and the stats lore formats empty and stored times. Each test boots in its own
 * temporary directory, and the first test boots twice on the same directory so the second boot
 * reads what the first wrote.
 */
package com.quanetra.elysky;

import static com.quanetra.elysky.ServerHarness.SPACING;
import static com.quanetra.elysky.ServerHarness.Y;
import static com.quanetra.elysky.ServerHarness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Unreadable replays and ledgers, missing texts, bad menu values and the times the menus show. */
class ErrorPathTest {
    /**
     * JUnit gives each test method its own directory, so no data crosses between tests, while two
     * boots inside one test share it.
     */
    @TempDir
    Path dir;

    @Test
    void unreadableReplaysAreQuarantinedAndTheNextRaceFinishesWithoutTheirGhosts() throws Exception {
        Path revision;
        // The first boot only produces replays: Ada builds the course and Bea finishes it once, so
        // the records folder for revision 1 gets its files.
        try (ServerHarness h = ServerHarness.boot(dir)) {
            h.buildCourse(h.join("Ada", true), "Sky", 1);
            StandInPlayer bea = h.join("Bea", false);
            h.startRace(bea, "Sky");
            bea.setGliding(true);
            bea.fly(0.5, Y, SPACING + 2, 20);
            Thread.sleep(300);
            h.flyCourse(bea, 1);
            // The path is kept because the files are rewritten only after this server has closed,
            // and the second boot must load them from disk.
            revision = h.data().resolve("records/" + h.courseId("sky") + "/1");
        }
        List<Path> replays;
        try (Stream<Path> walk = Files.walk(revision)) {
            // Every replay YAML under the revision is collected, nested folders included, while
            // server-meta.yml is left out and stays intact.
            replays = walk.filter(p -> p.toString().endsWith(".yml") && !p.endsWith("server-meta.yml")).toList();
        }
        // The personal replay is the one in a folder named personal; orElseThrow fails the test if
        // the first run wrote none.
        Path personal = replays.stream().filter(p -> p.getParent().endsWith("personal")).findFirst().orElseThrow();
        long total = yaml(personal).getLong("total-millis");
        // The personal replay keeps its stored total but gets a replaced body, and every other
        // replay becomes YAML that cannot parse; the reference comparison holds because personal
        // was taken from this same list.
        for (Path replay : replays) Files.writeString(replay, replay == personal ? "data-version: 1\ntotal-millis: " + total
                + "\nsamples:\n- [5, 0.5, 100.0, 0.5, 0.0, 0.0]\n- [3, 0.5, 100.0, 1.5, 0.0, 0.0]\n" : "samples: [unclosed\n");
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer bea = h.join("Bea", false);
            h.startRace(bea, "Sky");
            bea.setGliding(true);
            bea.fly(0.5, Y, SPACING + 2, 20);
            // No Mannequin exists once Bea is in the air, which shows that none of the unreadable
            // replays became a ghost.
            assertEquals(List.of(), bea.getWorld().getEntitiesByClass(Mannequin.class));
            h.flyCourse(bea, 1);
            assertTrue(bea.messages().stream().anyMatch(m -> m.contains("Finished Sky in ")), bea.messages().toString());
            try (Stream<Path> list = Files.list(h.data().resolve("quarantine/records"))) {
                // One quarantined file per rewritten replay, the personal one included, shows that
                // every failed load was set aside rather than silently skipped.
                assertEquals(replays.size(), list.filter(p -> p.getFileName().toString().contains("-load-failed-")).count());
            }
        }
    }

    @Test
    void anUnreadableRewardLedgerPaysNothingAndIsLeftAsItWas() throws Exception {
        // Vault is booted so a money reward could be paid at all; a zero balance then points at
        // the ledger, not at a missing economy.
        try (ServerHarness h = ServerHarness.boot(dir, "Vault")) {
            StandInPlayer ada = h.join("Ada", true);
            h.buildCourse(ada, "Sky", 1);
            // Rewards are written after the course exists and loaded by the reload, offering 25 on
            // a first finish.
            Files.writeString(h.data().resolve("rewards.yml"), "config-version: 1\nenabled: true\nfirst-finish:\n  vault-money: 25.0\n");
            h.run(ada, "/elyskyadmin reload");
            StandInPlayer bea = h.join("Bea", false);
            Path ledger = h.data().resolve("reward-ledger/" + bea.getUniqueId() + ".yml");
            // Valid header lines followed by an unclosed list, kept in a variable so the file can
            // be compared with the original after the race.
            String broken = "data-version: 1\nuuid: " + bea.getUniqueId() + "\nclaims: [unclosed\n";
            Files.writeString(ledger, broken);
            h.startRace(bea, "Sky");
            h.flyCourse(bea, 1);
            assertTrue(bea.messages().stream().anyMatch(m -> m.contains("Finished Sky in ")), bea.messages().toString());
            assertEquals(0.0D, h.server.economy().getBalance(bea));
            // The ledger is left exactly as written instead of being replaced by a fresh one
            // holding the new claim.
            assertEquals(broken, Files.readString(ledger));
        }
    }

    @Test
    void aMissingTextFallsBackToTheBundledOneAndAnEmptyTextSendsNothing() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer ada = h.join("Ada", true);
            // Removing the line from the server copy makes the key missing, so the reload has to
            // fill it from the bundled messages.
            h.edit("messages.yml", "  not-active: \"&#D96B6BYou are not racing.\"\n", "");
            h.run(ada, "/elyskyadmin reload");
            // Clearing earlier output means the assertion sees only what the leave command sends.
            ada.clearShown();
            h.run(ada, "/elysky leave");
            // The bundled text still arrives with the ElySky prefix.
            assertEquals(List.of("ElySky » You are not racing."), ada.messages());
            // An empty value under the race section is not the same as a missing key: no fallback
            // happens, and the plugin sends nothing.
            h.edit("messages.yml", "\nrace:\n", "\nrace:\n  not-active: \"\"\n");
            h.run(ada, "/elyskyadmin reload");
            ada.clearShown();
            h.run(ada, "/elysky leave");
            assertEquals(List.of(), ada.messages());
        }
    }

    @Test
    void invalidMenuSlotsAndSizesFallBackToTheDefaults() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            StandInPlayer ada = h.join("Ada", true);
            // Size 20 and slot 99 are rejected, and "x" is not a number, so each of the three
            // values has to fall back on reload.
            h.edit("gui.yml", "main:\n  size: 27", "main:\n  size: 20");
            h.edit("gui.yml", "courses: 11", "courses: 99");
            h.edit("gui.yml", "stats: 13", "stats: \"x\"");
            h.run(ada, "/elyskyadmin reload");
            h.run(ada, "/elysky");
            Inventory menu = ada.getOpenInventory().getTopInventory();
            // 27 is the size used when the configured one is refused, and slots 11 and 13 keep the
            // elytra and clock buttons.
            assertEquals(27, menu.getSize());
            assertEquals(List.of(Material.ELYTRA, Material.CLOCK), List.of(menu.getItem(11).getType(), menu.getItem(13).getType()));
        }
    }

    @Test
    void statsShowDashesWithoutATimeAndTheTimeRacingInMinutesAndSeconds() throws Exception {
        try (ServerHarness h = ServerHarness.boot(dir)) {
            h.buildCourse(h.join("Ada", true), "Sky", 1);
            StandInPlayer bea = h.join("Bea", false);
            // Before any race, Bea's best and latest times show dashes and the time racing shows
            // 0s.
            String stats = personalStats(h, bea);
            assertTrue(stats.contains("Best Time\n --:--.---\nLatest Time\n --:--.---"), stats);
            assertTrue(stats.endsWith("Time Racing\n 0s"), stats);
            h.startRace(bea, "Sky");
            h.flyCourse(bea, 1);
            // Bea is offline while the file is edited and joins again afterwards, so the stats
            // shown next come from the edited file.
            h.server.quit("Bea");
            Path file = h.data().resolve("players/Bea_" + bea.getUniqueId() + ".yml");
            // 125000 ms is 125 s, which is 2 minutes and 5 seconds, so the menu should print 2m
            // 05s with the seconds padded to two digits.
            Files.writeString(file, Files.readString(file).replaceFirst("total-race-millis: \\d+", "total-race-millis: 125000"));
            stats = personalStats(h, h.join("Bea", false));
            // The best time from the real run prints as one minute digit, two second digits and
            // three millisecond digits.
            assertTrue(stats.matches("(?s).*Best Time\n \\d:\\d\\d\\.\\d{3}\n.*"), stats);
            assertTrue(stats.endsWith("Time Racing\n 2m 05s"), stats);
        }
    }

    /** Opens the main menu, clicks the stats button of the only course and returns its stats lore. */
    private static String personalStats(ServerHarness h, StandInPlayer player) {
        // Each call opens a fresh main menu, so the helper works whatever menu was open before.
        h.run(player, "/elysky");
        player.click(13, false);
        // One tick lets the click's menu change take effect before the item is read.
        h.server.tick(1);
        // Lore lines are joined with newlines, which the callers' contains, matches and endsWith
        // checks depend on.
        return player.getOpenInventory().getTopInventory().getItem(13).getItemMeta().lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).collect(Collectors.joining("\n"));
    }
}

/*
 * Tests LeaderboardStorage twice: once by sorting hand-built entries with order(), and once by
 * loading a board file written by hand, out of rank order, into a StandInServer built on a
 * temporary folder.
 */
package com.quanetra.elysky.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanetra.elysky.model.LeaderboardEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The single ranking order and the board a load hands to RecordService. */
class LeaderboardStorageTest {
    /**
     * These ids differ only in their last digit, so UUID.compareTo ranks FIRST before SECOND
     * before THIRD, and the last tie-break depends on that.
     */
    private static final UUID FIRST = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID SECOND = UUID.fromString("00000000-0000-0000-0000-000000000002");
    private static final UUID THIRD = UUID.fromString("00000000-0000-0000-0000-000000000003");

    @TempDir
    Path dir;

    @Test
    void orderPutsFasterFirstThenTheEarlierRunThenThePlayerId() {
        LeaderboardEntry slow = new LeaderboardEntry(FIRST, "Ada", 9000L, List.of(), 100L);
        LeaderboardEntry lateTie = new LeaderboardEntry(FIRST, "Ada", 5000L, List.of(), 300L);
        LeaderboardEntry earlyTie = new LeaderboardEntry(THIRD, "Cy", 5000L, List.of(), 200L);
        LeaderboardEntry sameTimeAndMoment = new LeaderboardEntry(SECOND, "Bea", 5000L, List.of(), 300L);
        List<LeaderboardEntry> board = new ArrayList<>(List.of(slow, lateTie, sameTimeAndMoment, earlyTie));
        board.sort(LeaderboardStorage.order());
        // Slow loses on 9000 ms. Of the three 5000 ms entries, earlyTie leads with achieved-at
        // 200. LateTie and sameTimeAndMoment both have 300, so the player id decides, with FIRST
        // before SECOND.
        assertEquals(List.of(earlyTie, lateTie, sameTimeAndMoment, slow), board);
    }

    @Test
    void loadReturnsTheBoardSortedWhateverTheFileOrder() throws Exception {
        StandInServer server = StandInServer.boot(dir, getClass().getClassLoader(), List.of());
        try {
            UUID course = UUID.randomUUID();
            // Load(course, 1) is expected to read the board from leaderboards/<course>/1.yml under
            // the plugin's data folder.
            Path file = server.plugin().getDataFolder().toPath().resolve("leaderboards/" + course + "/1.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, """
                    data-version: 1
                    entries:
                    - {uuid: %s, name: Cy, best-millis: 7000, splits: [1000], achieved-at: 5}
                    - {uuid: %s, name: Bea, best-millis: 6000, achieved-at: 9}
                    - {uuid: %s, name: Ada, best-millis: 6000, splits: [], achieved-at: 4}
                    """.formatted(THIRD, SECOND, FIRST));
            List<LeaderboardEntry> board = new LeaderboardStorage(server.plugin()).load(course, 1);
            // Ada and Bea tie at 6000 ms, and Ada's achieved-at of 4 comes before Bea's 9. Cy is
            // slowest at 7000 ms.
            assertEquals(List.of("Ada", "Bea", "Cy"), board.stream().map(LeaderboardEntry::playerName).toList());
            // Index 2 is Cy, the only entry written with a non-empty splits list.
            assertEquals(List.of(1000L), board.get(2).bestSplits());
        } finally {
            server.stop();
        }
    }
}

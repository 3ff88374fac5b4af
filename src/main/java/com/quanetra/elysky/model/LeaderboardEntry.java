/*
 * A player's best time with its splits; null splits become an empty list, and any others become an
 * unmodifiable copy.
 */
package com.quanetra.elysky.model;

import java.util.List;
import java.util.UUID;

public record LeaderboardEntry(UUID playerId, String playerName, long bestMillis, List<Long> bestSplits, long achievedAt) {
    public LeaderboardEntry { bestSplits = bestSplits == null ? List.of() : List.copyOf(bestSplits); }
}

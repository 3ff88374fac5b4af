/*
 * Ghost to show during a race; the constructor turns null splits into an empty list and stores an
 * unmodifiable copy.
 */
package com.quanetra.elysky.model;

import java.util.List;
import java.util.UUID;

public record RaceGhost(String label, GhostSelectionType type, UUID playerId, String playerName,
                        FlightRecord record, List<Long> splits) {
    public RaceGhost {
        splits = splits == null ? List.of() : List.copyOf(splits);
    }
}

/*
 * A chosen ghost source. A null type becomes OFF, and a player id is kept only for
 * LEADERBOARD_PLAYER. Any other type drops the id, so two selections of the same type compare
 * equal whatever id was passed in.
 */
package com.quanetra.elysky.model;

import java.util.UUID;

public record GhostSelection(GhostSelectionType type, UUID playerId) {

    public GhostSelection {
        if (type == null) type = GhostSelectionType.OFF;
        if (type != GhostSelectionType.LEADERBOARD_PLAYER) playerId = null;
    }

    public static GhostSelection of(GhostSelectionType type) {
        return new GhostSelection(type, null);
    }

    public static GhostSelection leaderboard(UUID playerId) {
        return new GhostSelection(GhostSelectionType.LEADERBOARD_PLAYER, playerId);
    }
}

/*
 * Declares the read and control surface offered to other plugins: course lookup, leaderboard and
 * best-time queries, and per-player race state with start and invalidate actions. Everything is
 * keyed by UUID except the String overload of findCourse. Results come back as Optional,
 * OptionalLong or one of the two nested immutable record views.
 */
package com.quanetra.elysky.api;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface ElySkyApi {
    int API_VERSION = 1;

    List<CourseView> courses();
    Optional<CourseView> findCourse(UUID id);
    Optional<CourseView> findCourse(String key);

    List<LeaderboardView> leaderboard(UUID courseId, int limit);
    OptionalLong personalBestTime(UUID courseId, UUID playerId);
    OptionalLong rankedBestTime(UUID courseId, UUID playerId);
    OptionalLong serverBestTime(UUID courseId);
    int rank(UUID courseId, UUID playerId);

    boolean isRacing(UUID playerId);
    Optional<UUID> activeCourse(UUID playerId);
    boolean startCourse(Player player, UUID courseId);
    boolean invalidateRun(UUID playerId, String reason);

    record CourseView(UUID id, String key, String name, int revision, boolean open, String worldName,
                      int rings, int boosts, String description, String iconMaterial, String difficulty, String permission) {}

    /**
     * playerId is Optional, so an entry can carry a playerName without a UUID.
     */
    record LeaderboardView(int rank, Optional<UUID> playerId, String playerName, long bestMillis, boolean ghostAvailable) {}
}
